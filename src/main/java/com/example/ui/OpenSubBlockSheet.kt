/*
 * Records this block as the parent of the next block to add, and whether that block goes in its
 * else branch. It then sets the flag that shows the add-block sheet.
 */
package com.example.ui

import androidx.compose.runtime.MutableState

import com.example.data.Block

internal class OpenSubBlockSheet(
    private val block: Block,
    private val currentSubTargetParentId: MutableState<String?>,
    private val currentSubTargetIsElse: MutableState<Boolean>,
    private val showAddBlockSheet: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(isElse: Boolean) {
        currentSubTargetParentId.value = block.id
        currentSubTargetIsElse.value = isElse
        showAddBlockSheet.value = true
    }
}
