/*
 * Animates the log list so it scrolls to its last entry.
 */
package com.example.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollLogsToEnd(
    lazyListState: LazyListState,
    liveLogs: State<List<String>>
) {
    // An empty log is skipped, since size - 1 would be -1 there.
    if (liveLogs.value.isNotEmpty()) {
        lazyListState.animateScrollToItem(liveLogs.value.size - 1)
    }
}
