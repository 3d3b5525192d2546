/*
 * Shows a fixed short toast announcing a simulated restart, but resets nothing itself.
 */
package com.example.ui

import android.content.Context

fun showSimulatedRestartToast(context: Context) {
    android.widget.Toast.makeText(context, "模擬再起動：変数とワークスペースの状態を完全にリセットしました", android.widget.Toast.LENGTH_SHORT).show()
}
