/*
 * Renders one WorkflowHistory row as a card that toggles its own expanded flag on tap. The flag is
 * held with remember, so it resets when the card leaves composition, such as when it is scrolled
 * out of a lazy list.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.WorkflowHistory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One run: workflow name, time, result, and its log, folded to four lines until tapped. */
@Composable
internal fun HistoryItemView(history: WorkflowHistory) {
    var expanded by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { expanded = !expanded }) {
        Column(Modifier.padding(12.dp)) {
            Text(history.workflowName, fontWeight = FontWeight.Bold)
            // timestamp is treated as epoch milliseconds and shown in the default locale and time
            // zone.
            Text(SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(history.timestamp)), fontSize = 12.sp)
            Text(
                if (history.isSuccess) "✅ 成功" else "❌ 失敗",
                color = if (history.isSuccess) Color(0xFF2E7D32) else Color(0xFFC62828)
            )
            // Int.MAX_VALUE lifts the line cap when expanded; when collapsed, longer logs are cut
            // after the fourth line.
            Text(history.logs, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = if (expanded) Int.MAX_VALUE else 4)
        }
    }
}
