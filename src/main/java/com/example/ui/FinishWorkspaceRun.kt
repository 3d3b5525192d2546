/*
 * Ends a workspace run by resetting execution, running-block and alert state, then logging the
 * outcome and saving the live logs to history.
 */
package com.example.ui

internal fun WorkflowViewModel.finishWorkspaceRun(
    success: Boolean,
    flowId: Long,
    flowName: String
) {
    _runningBlockId.value = null
    _isExecuting.value = false
    _activeAlert.value = null
    val statusLabel = if (success) "✅ 正常終了" else "❌ 異常終了"
    // The result line is added before the logs are joined below, so it is part of the saved
    // history entry.
    addLog("🏁 実行結果: $statusLabel")
    saveHistoryEntry(flowId, flowName, success, _liveLogs.value.joinToString("\n"))
}
