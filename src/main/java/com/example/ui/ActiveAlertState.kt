/*
 * Holds an alert's title, message and two button labels, plus a callback that receives an Int
 * selection.
 */
package com.example.ui

data class ActiveAlertState(
    val title: String,
    val message: String,
    val btn1: String,
    val btn2: String,
    val onSelect: (Int) -> Unit
)
