/*
 * Opens AppDatabase directly and checks the DAO against stored data: the built-in templates,
 * round-tripping a workflow's block JSON, update and delete, and history ordering and clearing.
 * Each test resets the shared instance afterwards.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow
import com.example.data.WorkflowHistory
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun templatesAreStoredOnceAndWorkflowsRoundTrip() = runBlocking {
        // coroutineScope returns only after every coroutine launched in its scope has finished.
        // Any work getDatabase starts in that scope is therefore done before the reset.
        coroutineScope { AppDatabase.getDatabase(context, this) }
        resetDatabase()
        // The database is opened a second time over the same file. Having just three built-ins
        // afterwards shows the templates are not stored again.
        val dao = coroutineScope { AppDatabase.getDatabase(context, this) }.workflowDao()
        val all = dao.getAllWorkflowsDirect()
        assertEquals(listOf(true, true, true), all.map { it.isBuiltIn })
        val checks = Block.fromJsonArrayString(all.single { it.iconName == "battery_charging_full" }.blocksJson)
            .filter { it.type == BlockType.IF_BATTERY }
        // Each IF_BATTERY block in the battery template keeps its two THEN blocks after parsing
        // from JSON.
        assertEquals(listOf(2, 2), checks.map { it.subBlocks.size })

        val blocks = listOf(
            Block("a", BlockType.LOOP, mapOf("count" to "2"), listOf(Block("b", BlockType.TOAST, mapOf("message" to "x"))), listOf(Block("c", BlockType.LOG)))
        )
        val id = dao.insertWorkflow(Workflow(name = "n", blocksJson = Block.toJsonArray(blocks), triggerType = "SCREEN_ON"))
        val stored = dao.getWorkflowById(id)!!
        // Nested THEN and ELSE lists must survive toJsonArray and fromJsonArrayString, and Block
        // equality compares them.
        assertEquals(blocks, Block.fromJsonArrayString(stored.blocksJson))
        dao.updateWorkflow(stored.copy(name = "m"))
        assertEquals(stored.copy(name = "m"), dao.getWorkflowById(id))
        // The new workflow is listed after the three built-ins and is not built in.
        assertEquals(listOf(true, true, true, false), dao.getAllWorkflows().first().map { it.isBuiltIn })
        dao.deleteWorkflow(stored)
        assertNull(dao.getWorkflowById(id))
    }

    @Test
    fun historyListsNewestFirstAndClears() = runBlocking {
        val dao = AppDatabase.getDatabase(context, this).workflowDao()
        dao.insertHistory(WorkflowHistory(workflowId = 1, workflowName = "old", timestamp = 1))
        dao.insertHistory(WorkflowHistory(workflowId = 1, workflowName = "new", timestamp = 2))
        // Timestamps 1 and 2 come back as new then old, so getAllHistory sorts newest first.
        assertEquals(listOf("new", "old"), dao.getAllHistory().first().map { it.workflowName })
        dao.clearHistory()
        assertEquals(emptyList<WorkflowHistory>(), dao.getAllHistory().first())
    }
}
