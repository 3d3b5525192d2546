package com.example.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.WorkflowHistory

// List row content: shows the history entry at the given index.
internal class LazyHistoryItemContent(
    private val items: List<WorkflowHistory>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        HistoryItemView(items[index])
    }
}
