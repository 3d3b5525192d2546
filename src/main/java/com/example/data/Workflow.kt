/*
 * Room entity for one saved workflow, with its blocks stored as a single JSON array string.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new id on insert; createdAt defaults to the time the object is
 * constructed.
 */
@Entity(tableName = "workflows")
data class Workflow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String = "",
    val iconName: String = "auto_awesome", // Icon name
    val colorHex: String = "#2196F3", // Default Blue
    val blocksJson: String = "[]", // Serialized array of blocks
    val isBuiltIn: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val triggerType: String = "MANUAL",
    val triggerParam: String = ""
)
