/*
 * Shows a short toast confirming the given value as the applied theme mode.
 */
package com.example.ui

import android.content.Context

fun showThemeToast(context: Context, settingValue: String) {
    android.widget.Toast.makeText(context, "テーマ: $settingValue モードが適用されました", android.widget.Toast.LENGTH_SHORT).show()
}
