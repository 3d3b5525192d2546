/*
 * Draws one log line as small monospace text with vertical padding of 1.dp. The text colour
 * depends on how the line starts: one colour for lines starting with 🚨, another for lines starting
 * with ✅, and a third for all other lines.
 */
package com.example.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LogItemContent(
    private val items: List<String>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass indices within the list's size.
        val log = items[index]
        Text(
            text = log,
            modifier = Modifier.padding(vertical = 1.dp),
            color = when {
                log.startsWith("🚨") -> Color(0xFFEF5350)
                log.startsWith("✅") -> Color(0xFF81C784)
                else -> Color(0xFFE0E0E0)
            },
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
