/*
 * Shows a short toast confirming the given Wi-Fi setting value took effect.
 */
package com.example.ui

import android.content.Context

fun showWifiToast(context: Context, settingValue: String) {
    android.widget.Toast.makeText(context, "Wi-Fi $settingValue 設定が有効になりました", android.widget.Toast.LENGTH_SHORT).show()
}
