package com.example.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.data.Block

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
        // index must be below items.size, or this throws.
        val block = items[index]
        // Reading the states here makes this item recompose when the running or selected block
        // changes.
        val rId = runningBlockId.value
        val sBlockId = selectedBlock.value?.id
        val vm = viewModel

        // Keyed on vm so each action stays the same instance across recompositions of this item.
        val runBlockAction = remember(vm) { RunBlock(vm) }
        val runFromBlockAction = remember(vm) { RunFromBlock(vm) }
        val deleteAction = remember(vm) { RemoveBlock(vm) }
        val duplicateAction = remember(vm) { DuplicateBlock(vm) }

        // Keyed on block, not vm, because this action captures the block, so a different block at
        // this index gets a new action.
        val onAddSubBlock = remember(block) {
            OpenSubBlockSheet(
                block = block,
                currentSubTargetParentId = currentSubTargetParentId,
                currentSubTargetIsElse = currentSubTargetIsElse,
                showAddBlockSheet = showAddBlockSheet
            )
        }

        val moveBlockAction = remember(vm) { MoveBlock(vm) }

        VisualBlockUi(
            block = block,
            isStart = false,
            runningBlockId = rId,
            selectedBlockId = sBlockId,
            onRunBlock = runBlockAction,
            onRunFromBlock = runFromBlockAction,
            onDelete = deleteAction,
            onDuplicate = duplicateAction,
            onAddSubBlock = onAddSubBlock,
            onMoveBlock = moveBlockAction,
            onSelect = remember(vm) { SelectBlockForEditing(vm) },
            onRemoveSubBlock = remember(vm) { RemoveSubBlock(vm) }
        )
    }
}
