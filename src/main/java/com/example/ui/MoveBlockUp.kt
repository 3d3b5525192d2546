/*
 * Forwards a block id to the view model's move-up action.
 */
package com.example.ui

internal class MoveBlockUp(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.moveBlockUp(blockId)
}
