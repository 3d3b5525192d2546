/*
 * Renders one row of a lazy list of workflow blocks. The caller gives invoke an index; invoke
 * looks up that block and builds remembered action objects around the view model. It then passes
 * them to VisualBlockUi with the current running and selected ids. The sub-block target and
 * add-block sheet MutableStates belong to the caller and are passed on to OpenSubBlockSheet.
 */
package com.example.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.Block

/**
 * Holds State objects rather than plain values, so reading them inside invoke subscribes the row
 * to later changes.
 */
class BlockItemContent(
    private val items: List<Block>,
    private val viewModel: WorkflowViewModel,
    private val runningBlockId: State<String?>,
    private val selectedBlock: State<Block?>,
    private val currentSubTargetParentId: MutableState<String?>,
    private val currentSubTargetIsElse: MutableState<Boolean>,
    private val showAddBlockSheet: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val block = items[index]

        // Keyed on viewModel so each action stays the same instance across recompositions of this
        // item.
        val runBlockAction = remember(viewModel) { RunBlock(viewModel) }
        val runFromBlockAction = remember(viewModel) { RunFromBlock(viewModel) }
        val deleteAction = remember(viewModel) { RemoveBlock(viewModel) }
        val duplicateAction = remember(viewModel) { DuplicateBlock(viewModel) }

        // Keyed on block, not viewModel, because this action captures the block, so a different
        // block at this index gets a new action.
        val onAddSubBlock = remember(block) {
            OpenSubBlockSheet(
                block = block,
                currentSubTargetParentId = currentSubTargetParentId,
                currentSubTargetIsElse = currentSubTargetIsElse,
                showAddBlockSheet = showAddBlockSheet
            )
        }

        val moveBlockAction = remember(viewModel) { MoveBlock(viewModel) }

        // isStart is always false for these rows, and a null selectedBlock yields a null
        // selectedBlockId.
        VisualBlockUi(
            block = block,
            isStart = false,
            runningBlockId = runningBlockId.value,
            selectedBlockId = selectedBlock.value?.id,
            onRunBlock = runBlockAction,
            onRunFromBlock = runFromBlockAction,
            onDelete = deleteAction,
            onDuplicate = duplicateAction,
            onAddSubBlock = onAddSubBlock,
            onMoveBlock = moveBlockAction,
            onSelect = remember(viewModel) { SelectBlockForEditing(viewModel) },
            onRemoveSubBlock = remember(viewModel) { RemoveSubBlock(viewModel) }
        )
    }
}
