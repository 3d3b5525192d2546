/*
 * Forwards a block id to the view model's move-down action.
 */
package com.example.ui

internal class MoveBlockDown(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.moveBlockDown(blockId)
}
