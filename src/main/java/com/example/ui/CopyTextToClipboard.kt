/*
 * Copies text to the system clipboard as plain text labelled AutomationBackup, logs the outcome to
 * the model, and shows a short toast on success.
 */
package com.example.ui

import android.content.Context

fun copyTextToClipboard(context: Context, textParam: String, model: WorkflowViewModel) {
    // Any exception, including a failed clipboard service cast, is only logged, so no toast
    // appears.
    try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("AutomationBackup", textParam)
        clipboard.setPrimaryClip(clip)
        model.addLog("📋 クリップボード保管に成功: \"$textParam\"")
        android.widget.Toast.makeText(context, "クリップボードにコピーされました！", android.widget.Toast.LENGTH_SHORT).show()
    } catch (ex: Exception) {
        model.addLog("⚠️ コピー失敗: ${ex.localizedMessage}")
    }
}
