/*
 * Builds a workflow whose only block is a START block with a random UUID, stores it through the
 * model's repository, and selects the stored copy on the main thread.
 */
package com.example.ui

import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createNewWorkflow(model: WorkflowViewModel, name: String, iconName: String, colorHex: String) {
    val startBlockId = UUID.randomUUID().toString()
    val initialBlocks = listOf(Block(startBlockId, BlockType.START))
    val wf = Workflow(
        name = name,
        description = "カスタムワークフロー",
        iconName = iconName,
        colorHex = colorHex,
        blocksJson = Block.toJsonArray(initialBlocks)
    )
    // The insert and lookup run in the caller's coroutine context, and only the selection switches
    // to Main.
    val newId = model.repository.insertWorkflow(wf)
    // The workflow is re-read by its returned ID so the selection holds the stored version, and a
    // null lookup selects nothing without raising an error.
    model.repository.getWorkflowById(newId)?.let { insertedWf ->
        withContext(Dispatchers.Main) {
            model.selectWorkflow(insertedWf)
        }
    }
}
