/*
 * Shows the given message unchanged as a short-duration toast.
 */
package com.example.ui

import android.content.Context

fun showMessageToast(context: Context, message: String) {
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
}
