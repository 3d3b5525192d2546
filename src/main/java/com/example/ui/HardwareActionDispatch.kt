/*
 * Maps three Android broadcast actions to the stored trigger types CHARGER_CONNECT, SCREEN_ON and
 * CHARGER_DISCONNECT, writing one log line before starting the matches.
 */
package com.example.ui

import android.content.Intent

// Runs every stored workflow whose trigger matches the received hardware broadcast.
internal suspend fun WorkflowViewModel.dispatchHardwareAction(action: String) {
    // The workflows are fetched on every call, so each broadcast is matched against what is stored
    // at that moment.
    val workflows = repository.getAllWorkflowsDirect()
    // Any other action matches no branch, so nothing is logged or run.
    when (action) {
        Intent.ACTION_POWER_CONNECTED -> {
            val related = workflows.filter { it.triggerType == "CHARGER_CONNECT" }
            // The log line is written only when at least one workflow matches, so unmatched events
            // stay silent.
            if (related.isNotEmpty()) {
                addLog("🔌 [ハードウェア自動検知] 充電器の接続を検知しました。対象ワークフローを実行します。")
                // Matches are started one after another, in the order the repository returned
                // them.
                related.forEach { runWorkflowDirect(it) }
            }
        }
        Intent.ACTION_SCREEN_ON -> {
            val related = workflows.filter { it.triggerType == "SCREEN_ON" }
            if (related.isNotEmpty()) {
                addLog("🔓 [ハードウェア自動検知] 画面オン(スマートスリープ解除)を検知しました。対象ワークフローを実行します。")
                related.forEach { runWorkflowDirect(it) }
            }
        }
        Intent.ACTION_POWER_DISCONNECTED -> {
            val related = workflows.filter { it.triggerType == "CHARGER_DISCONNECT" }
            if (related.isNotEmpty()) {
                addLog("🔋 [ハードウェア自動検知] 充電器の抜去を検知しました。対象ワークフローを実行します。")
                related.forEach { runWorkflowDirect(it) }
            }
        }
    }
}
