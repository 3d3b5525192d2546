/*
 * Ends a trigger-started run by clearing the executing and running-block state, then saving the
 * current live logs to history under a header line.
 */
package com.example.ui

import com.example.data.Workflow

internal fun WorkflowViewModel.finishWorkflowRun(
    workflow: Workflow,
    success: Boolean
) {
    _isExecuting.value = false
    _runningBlockId.value = null
    saveHistoryEntry(
        workflow.id,
        workflow.name,
        success,
        "⚡ [トリガー自動実行ログ]\n" + liveLogs.value.joinToString("\n")
    )
}
