/*
 * Draws the workspace's block cards. iconFor and colorOf turn a block kind's iconName and colorHex
 * into an icon and a colour. blockStyle picks the card colours from whether the block is running
 * or selected. VisualBlockUi lays out one top-level block with its action buttons, and container
 * kinds also draw two Branch lists of their sub-blocks under the card. Every button only calls a
 * callback with the block or its id, so the caller decides what moving, deleting, duplicating or
 * adding does, and all state comes in through the parameters.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WebAsset
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Block
import com.example.data.BlockType

/** The icon that an iconName of a block kind or a workflow names. */
internal fun iconFor(name: String): ImageVector = when (name) {
    "play" -> Icons.Filled.PlayArrow
    "chat_bubble" -> Icons.Filled.ChatBubble
    "volume_up" -> Icons.AutoMirrored.Filled.VolumeUp
    "vibration" -> Icons.Filled.Vibration
    "music_note" -> Icons.Filled.MusicNote
    "timer" -> Icons.Filled.Timer
    "receipt_long" -> Icons.AutoMirrored.Filled.ReceiptLong
    "repeat" -> Icons.Filled.Repeat
    "battery_charging_full" -> Icons.Filled.BatteryChargingFull
    "alt_route" -> Icons.AutoMirrored.Filled.AltRoute
    "border_color" -> Icons.Filled.BorderColor
    "calculate" -> Icons.Filled.Calculate
    "settings_suggest" -> Icons.Filled.SettingsSuggest
    "battery_std" -> Icons.Filled.BatteryStd
    "schedule" -> Icons.Filled.Schedule
    "calendar_today" -> Icons.Filled.CalendarToday
    "phone_android" -> Icons.Filled.PhoneAndroid
    "info" -> Icons.Filled.Info
    "location_on" -> Icons.Filled.LocationOn
    "sensors" -> Icons.Filled.Sensors
    "thermostat" -> Icons.Filled.Thermostat
    "description" -> Icons.Filled.Description
    "photo_camera" -> Icons.Filled.PhotoCamera
    "save" -> Icons.Filled.Save
    "notifications" -> Icons.Filled.Notifications
    "rate_review" -> Icons.Filled.RateReview
    "web_asset" -> Icons.Filled.WebAsset
    "exit_to_app" -> Icons.AutoMirrored.Filled.ExitToApp
    "wb_sunny" -> Icons.Filled.WbSunny
    "emergency" -> Icons.Filled.Emergency
    "auto_awesome" -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Extension
}

/** #RRGGBB as an opaque colour; text that is no colour gives grey. */
internal fun colorOf(hex: String): Color =
    hex.removePrefix("#").toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color.Gray

/**
 * Block kinds drawn with THEN and ELSE lists under the card. A kind missing here never shows its
 * subBlocks or elseSubBlocks, even if it has some, and every kind listed shows both lists.
 */
private val containerTypes = setOf(BlockType.LOOP, BlockType.IF_BATTERY, BlockType.IF_COMPARE, BlockType.ALERT_DIALOG)

/** The running block is lit amber, the selected one tinted in its own colour, the rest white. */
internal fun blockStyle(block: Block, isRunning: Boolean, isSelected: Boolean): BlockStyle {
    // The kind's colour goes through colorOf, so a colorHex that does not parse as hex gives grey
    // here too.
    val color = colorOf(block.type.colorHex)
    // Running is tested before selected, so a block that is both, for instance the edited block
    // while it runs, is drawn in the running colours.
    return when {
        isRunning -> BlockStyle(Color(0xFFFFF3C4), Color(0xFF3E2723), Color(0xFFFFB300))
        // The selected background is the kind's own colour at 18% opacity, so the card stays light
        // while still telling kinds apart.
        isSelected -> BlockStyle(color.copy(alpha = 0.18f), Color(0xFF212121), Color(0xFF1A237E))
        else -> BlockStyle(Color.White, Color(0xFF212121), color)
    }
}

/**
 * Joins the non-empty param values in the map's iteration order with " / ", leaving keys out. For
 * params text="hi", lang="", count="3" it gives "hi / 3".
 */
private fun summary(block: Block): String = block.params.values.filter { it.isNotEmpty() }.joinToString(" / ")

@Composable
internal fun VisualBlockUi(
    block: Block,
    isStart: Boolean,
    runningBlockId: String?,
    selectedBlockId: String?,
    onRunBlock: (Block) -> Unit = {},
    onRunFromBlock: (String) -> Unit = {},
    onDelete: (String) -> Unit = {},
    onDuplicate: (String) -> Unit = {},
    onAddSubBlock: (Boolean) -> Unit = {},
    onMoveBlock: (String, Boolean) -> Unit = { _, _ -> },
    onSelect: (Block) -> Unit = {},
    onRemoveSubBlock: (String, String) -> Unit = { _, _ -> }
) {
    // Both ids may be null; then no block matches and the card takes the plain style.
    val style = blockStyle(block, block.id == runningBlockId, block.id == selectedBlockId)
    // The test tag "block_<id>" is the same scheme Branch uses for its rows, so a block is found
    // by the same tag whether it is top-level or nested.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("block_${block.id}"),
        colors = CardDefaults.cardColors(containerColor = style.backgroundColor, contentColor = style.contentColor)
    ) {
        Row {
            // The coloured bar on the left. The start card's bar is shorter, 48 dp against 64, as
            // that card has no button row.
            Box(Modifier.width(6.dp).height(if (isStart) 48.dp else 64.dp).background(style.leadingBarColor))
            Column(Modifier.weight(1f).padding(8.dp)) {
                // Tapping the title area selects the block for editing. This is disabled for the
                // start block, so the start block is never opened in the editor from here.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(enabled = !isStart) { onSelect(block) }
                ) {
                    Icon(iconFor(block.type.iconName), null, tint = colorOf(block.type.colorHex), modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(block.type.defaultTitle, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        // The summary is capped at two lines so long param values do not make the
                        // card taller.
                        if (block.params.isNotEmpty()) Text(summary(block), fontSize = 12.sp, maxLines = 2)
                    }
                }
                // The start block gets no run, move, duplicate or delete buttons, so it cannot be
                // removed or moved through this card.
                if (!isStart) {
                    Row {
                        // Run passes the whole Block, so a single run uses this drawn copy with
                        // its branches; the other buttons pass only the id and let the callee find
                        // the block. Move up sends true and move down sends false.
                        IconButton(onClick = { onRunBlock(block) }) { Icon(Icons.Filled.PlayArrow, "このブロックを実行") }
                        IconButton(onClick = { onRunFromBlock(block.id) }) { Icon(Icons.Filled.SkipNext, "ここから実行") }
                        IconButton(onClick = { onMoveBlock(block.id, true) }) { Icon(Icons.Filled.KeyboardArrowUp, "上へ") }
                        IconButton(onClick = { onMoveBlock(block.id, false) }) { Icon(Icons.Filled.KeyboardArrowDown, "下へ") }
                        IconButton(onClick = { onDuplicate(block.id) }) { Icon(Icons.Filled.ContentCopy, "複製") }
                        IconButton(onClick = { onDelete(block.id) }) { Icon(Icons.Filled.Delete, "削除") }
                    }
                }
                // onAddSubBlock gets false for the THEN list and true for the ELSE list, the same
                // meaning as addBlock's isElse. The container's id is not passed, so the caller
                // must keep track of which container asked.
                if (block.type in containerTypes) {
                    Branch("THEN", block, block.subBlocks, runningBlockId, selectedBlockId, onSelect, onRemoveSubBlock) { onAddSubBlock(false) }
                    Branch("ELSE", block, block.elseSubBlocks, runningBlockId, selectedBlockId, onSelect, onRemoveSubBlock) { onAddSubBlock(true) }
                }
            }
        }
    }
}

/** One branch of a container: its blocks, each selectable and deletable, and a button that adds into it. */
@Composable
private fun Branch(
    label: String,
    parent: Block,
    blocks: List<Block>,
    runningBlockId: String?,
    selectedBlockId: String?,
    onSelect: (Block) -> Unit,
    onRemoveSubBlock: (String, String) -> Unit,
    onAdd: () -> Unit
) {
    // Indented by 12 dp so the lists read as belonging to the card above.
    Column(Modifier.padding(start = 12.dp, top = 4.dp)) {
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.Gray)
        // Only one level is drawn: a child that is itself a container shows as a single row, and
        // its own branches are not listed here.
        blocks.forEach { child ->
            val style = blockStyle(child, child.id == runningBlockId, child.id == selectedBlockId)
            // Unlike a top-level card, a child row can always be selected, and it has no run, move
            // or duplicate buttons.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().background(style.backgroundColor).clickable { onSelect(child) }.testTag("block_${child.id}")
            ) {
                Box(Modifier.width(4.dp).height(36.dp).background(style.leadingBarColor))
                Icon(iconFor(child.type.iconName), null, tint = colorOf(child.type.colorHex), modifier = Modifier.padding(horizontal = 6.dp).size(18.dp))
                Column(Modifier.weight(1f)) {
                    Text(child.type.defaultTitle, fontSize = 13.sp, color = style.contentColor)
                    if (child.params.isNotEmpty()) Text(summary(child), fontSize = 11.sp, maxLines = 1, color = style.contentColor)
                }
                // Removal passes the parent's id along with the child's. In
                // removeSubBlockFromParent the child is then dropped from whichever of that
                // parent's two lists holds it.
                IconButton(onClick = { onRemoveSubBlock(parent.id, child.id) }) { Icon(Icons.Filled.Close, "中のブロックを削除") }
            }
        }
        // The add button appends to this branch through onAdd, which VisualBlockUi binds to the
        // THEN or ELSE flag.
        TextButton(onClick = onAdd) {
            Icon(Icons.Filled.Add, null)
            Text("$label にブロックを追加")
        }
    }
}
