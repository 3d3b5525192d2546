/*
 * Room entity for one workflow run: workflow id and name as plain columns, with outcome and log
 * text.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "workflow_history")
data class WorkflowHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workflowId: Long,
    val workflowName: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isSuccess: Boolean = true,
    val logs: String = ""
)
