/*
 * Shows a short toast confirming the given value as the power-saving mode.
 */
package com.example.ui

import android.content.Context

fun showPowerModeToast(context: Context, settingValue: String) {
    android.widget.Toast.makeText(context, "省電力モード: $settingValue に切り替え完了", android.widget.Toast.LENGTH_SHORT).show()
}
