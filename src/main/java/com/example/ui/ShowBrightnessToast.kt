/*
 * Shows a short toast reporting the brightness set to the given percentage.
 */
package com.example.ui

import android.content.Context

fun showBrightnessToast(context: Context, percentage: Int) {
    android.widget.Toast.makeText(context, "明るさを $percentage% に設定しました", android.widget.Toast.LENGTH_SHORT).show()
}
