/*
 * Shows a short toast saying that a simulated safe shutdown was carried out for protection.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

internal fun showSafeModeToast(context: Context) {
    Toast.makeText(
        context,
        "保護：模擬セーフ・シャットダウンを実行しました",
        Toast.LENGTH_SHORT
    ).show()
}
