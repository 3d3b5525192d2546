/*
 * Groups three Compose colors for one block: its background, its content and its leading bar.
 */
package com.example.ui

import androidx.compose.ui.graphics.Color

data class BlockStyle(
    val backgroundColor: Color,
    val contentColor: Color,
    val leadingBarColor: Color
)
