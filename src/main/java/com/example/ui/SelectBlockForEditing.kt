/*
 * Passes a block to the view model's select-for-editing action.
 */
package com.example.ui

import com.example.data.Block

internal class SelectBlockForEditing(
    private val viewModel: WorkflowViewModel
) : (Block) -> Unit {
    override fun invoke(block: Block) = viewModel.selectBlockForEditing(block)
}
