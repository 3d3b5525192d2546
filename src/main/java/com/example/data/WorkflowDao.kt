/*
 * Room data-access interface for both tables: workflows are read, written and deleted by primary
 * key, and run history is appended, streamed or cleared.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkflowDao {
    /**
     * Re-emits whenever the table changes; built-in workflows come first, newest first within each
     * group.
     */
    @Query("SELECT * FROM workflows ORDER BY isBuiltIn DESC, createdAt DESC")
    fun getAllWorkflows(): Flow<List<Workflow>>

    @Query("SELECT * FROM workflows")
    suspend fun getAllWorkflowsDirect(): List<Workflow>

    @Query("SELECT * FROM workflows WHERE id = :id")
    suspend fun getWorkflowById(id: Long): Workflow?

    @Query("SELECT COUNT(*) FROM workflows")
    suspend fun getWorkflowCount(): Int

    /**
     * REPLACE overwrites any row with the same id and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkflow(workflow: Workflow): Long

    @Update
    suspend fun updateWorkflow(workflow: Workflow)

    @Delete
    suspend fun deleteWorkflow(workflow: Workflow)

    @Query("SELECT * FROM workflow_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<WorkflowHistory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: WorkflowHistory)

    /**
     * Deletes every history row; workflows are untouched.
     */
    @Query("DELETE FROM workflow_history")
    suspend fun clearHistory()
}
