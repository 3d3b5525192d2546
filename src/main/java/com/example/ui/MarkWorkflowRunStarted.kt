/*
 * Marks a run as started and empties the previous live logs so that new entries start fresh.
 */
package com.example.ui

internal fun WorkflowViewModel.markWorkflowRunStarted() {
    _isExecuting.value = true
    _liveLogs.value = emptyList()
}
