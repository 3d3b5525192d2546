/*
 * Forwards a block id to the view model for removal.
 */
package com.example.ui

internal class RemoveBlock(
    private val viewModel: WorkflowViewModel
) : (String) -> Unit {
    override fun invoke(blockId: String) = viewModel.removeBlock(blockId)
}
