package com.example.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.WorkflowHistory

// List row content: shows the history entry at the given index.
internal class LazyHistoryItemContent(
    private val items: List<Any>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a WorkflowHistory; any other type throws ClassCastException here.
        val history = items[index] as WorkflowHistory
        HistoryItemView(history)
    }
}
