/*
 * Wraps WorkflowViewModel calls in classes of function type, so each one can be passed straight
 * into the callback parameters VisualBlockUi takes. Each class holds only the ViewModel and
 * forwards its argument.
 */
package com.example.ui

import com.example.data.Block

/**
 * Runs one block, with its branches, as a run of its own.
 */
internal class RunBlock(
    private val viewModel: WorkflowViewModel
) : (Block) -> Unit {
    override fun invoke(block: Block) = viewModel.runWorkspace(single = block)
}

/**
 * Runs the workflow from this block to its end.
 */
internal class RunFromBlock(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.runWorkspace(fromBlockId = blockId)
}

/**
 * Puts a copy of the block right after it.
 */
internal class DuplicateBlock(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.duplicateBlock(blockId)
}

/**
 * Moves the block one place up when up is true, else one place down.
 */
internal class MoveBlock(
    private val viewModel: WorkflowViewModel
) : (String, Boolean) -> Unit {
    /**
     * When up is true the id goes to MoveBlockUp, otherwise to MoveBlockDown, each built for this
     * call.
     */
    override fun invoke(blockId: String, up: Boolean) =
        if (up) MoveBlockUp(viewModel)(blockId) else MoveBlockDown(viewModel)(blockId)
}
