package com.example.ui

import com.example.data.Block

/**
 * Runs one block, with its branches, as a run of its own.
 */
internal class WorkspaceBlockAction1(
    private val viewModel: WorkflowViewModel
) : (Block) -> Unit {
    override fun invoke(block: Block) = viewModel.runWorkspace(single = block)
}

/**
 * Runs the workflow from this block to its end.
 */
internal class WorkspaceBlockAction2(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.runWorkspace(fromBlockId = blockId)
}

/**
 * Puts a copy of the block right after it.
 */
internal class WorkspaceBlockAction4(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.duplicateBlock(blockId)
}

/**
 * Moves the block one place up when up is true, else one place down.
 */
internal class WorkspaceBlockAction6(
    private val viewModel: WorkflowViewModel
) : (String, Boolean) -> Unit {
    override fun invoke(blockId: String, up: Boolean) =
        if (up) MoveBlockUp(viewModel)(blockId) else MoveBlockDown(viewModel)(blockId)
}
