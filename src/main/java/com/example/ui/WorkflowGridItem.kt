/*
 * Draws one workflow as a fixed-height grid card filled with its colorHex, with white icon and
 * text, and calls onClick when the card is tapped.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Workflow

/** A home grid cell in the workflow's colour, with its icon and name. */
@Composable
internal fun WorkflowGridItem(workflow: Workflow, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(6.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = colorOf(workflow.colorHex), contentColor = Color.White)
    ) {
        // The fixed 96 dp content height keeps cells in a row the same size whatever the name's
        // length. The name is cut off at two lines.
        Column(Modifier.padding(12.dp).height(96.dp)) {
            Icon(iconFor(workflow.iconName), null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.height(8.dp))
            Text(workflow.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2)
            // Any trigger other than MANUAL is shown by its raw stored name, such as "⚡
            // SCREEN_ON". MANUAL workflows show no trigger line.
            if (workflow.triggerType != "MANUAL") Text("⚡ ${workflow.triggerType}", fontSize = 11.sp)
        }
    }
}
