/*
 * Asks the view model to detach the given child block from its parent block.
 */
package com.example.ui

internal class RemoveSubBlock(
    private val viewModel: WorkflowViewModel
) : (String, String) -> Unit {
    override fun invoke(parentId: String, blockId: String) {
        viewModel.removeSubBlockFromParent(parentId, blockId)
    }
}
