/*
 * Builds the editing screen for one workflow: trigger chips, the block list with START pinned on
 * top, the params editor, the run button and the live log, all fed from WorkflowViewModel flows.
 * Remembered local state holds the target for the next added block, as a parent id and an else
 * flag, plus whether the palette and the delete dialog are showing. The top-level add button and
 * the row content set the target, and the palette reads it when a kind is picked. Every change
 * goes back through the ViewModel, which saves it, and the list redraws from its flows.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow

/**
 * Pairs of stored triggerType and label. The first value of each pair is what setTrigger saves and
 * what the grid compares with MANUAL.
 */
private val triggers = listOf("MANUAL" to "手動", "CHARGER_CONNECT" to "充電器接続", "CHARGER_DISCONNECT" to "充電器切断", "SCREEN_ON" to "画面オン")
/**
 * Labels keyed by BlockType.category; a category not listed here is shown by its own name.
 */
private val categoryLabels = mapOf("Action" to "アクション", "Control" to "制御", "Logic" to "ロジック", "System" to "システム")

/** The selected workflow's blocks with their editor, trigger, run controls and live log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WorkspaceScreen(viewModel: WorkflowViewModel, workflow: Workflow) {
    // blocks and isExecuting are read here. The other flows stay State objects that are passed
    // down, and their values are read where they are used.
    val blocks by viewModel.blocks.collectAsState()
    val runningBlockId = viewModel.runningBlockId.collectAsState()
    val selectedBlock = viewModel.selectedBlock.collectAsState()
    val isExecuting by viewModel.isExecuting.collectAsState()
    val liveLogs = viewModel.liveLogs.collectAsState()
    // Where the next added block goes: a null parent means the top-level list, otherwise the
    // container with that id, in its THEN or ELSE list.
    val currentSubTargetParentId = remember { mutableStateOf<String?>(null) }
    val currentSubTargetIsElse = remember { mutableStateOf(false) }
    val showAddBlockSheet = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The system back action leaves the workspace the same way as the arrow in the top bar.
    BackHandler { clearActiveWorkflow(viewModel) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(workflow.name) },
                navigationIcon = { IconButton(onClick = { clearActiveWorkflow(viewModel) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る") } },
                actions = { IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "ワークフローを削除") } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip shown as selected follows the workflow passed in to this screen.
                triggers.forEach { (type, label) ->
                    FilterChip(workflow.triggerType == type, onClick = { viewModel.setTrigger(type) }, label = { Text(label) })
                }
            }
            // START is taken out and drawn first. The filter drops every START, so only the first
            // of several would ever show.
            val start = blocks.firstOrNull { it.type == BlockType.START }
            val items = blocks.filter { it.type != BlockType.START }
            // weight(1f) gives the list the height left between the chips and the controls below
            // it.
            LazyColumn(Modifier.weight(1f).testTag("block_list")) {
                val content = BlockItemContent(items, viewModel, runningBlockId, selectedBlock, currentSubTargetParentId, currentSubTargetIsElse, showAddBlockSheet)
                // START gets no selection id, so it is never tinted as selected, and no callbacks,
                // since isStart hides its buttons.
                if (start != null) item(key = start.id) { VisualBlockUi(start, isStart = true, runningBlockId = runningBlockId.value, selectedBlockId = null) }
                // Rows are keyed by block id, which duplicateBlock keeps unique, so moved rows
                // keep their state.
                items(
                    count = items.size,
                    key = KeyedBlockItemKey({ it.id }, items),
                    contentType = BlockItemContentType(DefaultBlockItemContentType, items)
                ) { content.invoke(this, it) }
                item {
                    // Resets the target to the top-level list before opening the palette.
                    TextButton(onClick = {
                        currentSubTargetParentId.value = null
                        currentSubTargetIsElse.value = false
                        showAddBlockSheet.value = true
                    }, modifier = Modifier.padding(horizontal = 12.dp)) {
                        Icon(Icons.Filled.Add, null)
                        Text("ブロックを追加")
                    }
                }
            }
            // The editor shows while a block is selected. Saving calls updateBlockParams, which
            // also clears the selection and so closes the editor.
            selectedBlock.value?.let { block ->
                BlockEditor(block, onSave = { viewModel.updateBlockParams(block.id, it) }, onClose = { viewModel.selectBlockForEditing(null) })
            }
            // Disabled during a run; runWorkspace also refuses to start a second run.
            Button(onClick = { viewModel.runWorkspace() }, enabled = !isExecuting, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Text(if (isExecuting) "実行中…" else "▶ ワークフローを実行")
            }
            LogConsole(liveLogs)
        }
    }
    if (showAddBlockSheet.value) {
        BlockPalette(onDismiss = { showAddBlockSheet.value = false }) { type ->
            viewModel.addBlock(type, currentSubTargetParentId.value, currentSubTargetIsElse.value)
            // After a pick, the parent target is cleared and the sheet is hidden. The else flag is
            // left as it is until the next top-level add resets it.
            currentSubTargetParentId.value = null
            showAddBlockSheet.value = false
        }
    }
    if (confirmDelete) {
        // Confirming closes the dialog and deletes the workflow; deleteWorkflow deselects it
        // first.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("「${workflow.name}」を削除しますか？") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; viewModel.deleteWorkflow(workflow) }) { Text("削除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("キャンセル") } }
        )
    }
}

/** Every block kind but START, grouped by category. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BlockPalette(onDismiss: () -> Unit, onPick: (BlockType) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.testTag("palette")) {
            // groupBy keeps the order in which categories first appear among the entries, so the
            // palette follows the enum order.
            BlockType.entries.filter { it != BlockType.START }.groupBy { it.category }.forEach { (category, types) ->
                item { Text(categoryLabels[category] ?: category, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp, 8.dp)) }
                items(types) { type ->
                    ListItem(
                        headlineContent = { Text(type.defaultTitle) },
                        leadingContent = { Icon(iconFor(type.iconName), null, tint = colorOf(type.colorHex)) },
                        modifier = Modifier.clickable { onPick(type) }
                    )
                }
            }
        }
    }
}

/** The selected block's params as text fields, with the known values of a choice param offered below it. */
@Composable
private fun BlockEditor(block: Block, onSave: (Map<String, String>) -> Unit, onClose: () -> Unit) {
    // Keyed on the block id, so choosing another block refills the fields from its params, while
    // edits stay here until they are saved.
    val values = remember(block.id) { mutableStateMapOf<String, String>().apply { putAll(block.params) } }
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(8.dp).heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
            Text("${block.type.defaultTitle} の設定", fontWeight = FontWeight.Bold)
            if (block.params.isEmpty()) Text("設定項目はありません")
            // The fields come from the block's param keys, so no key can be added or removed here.
            block.params.keys.forEach { key ->
                OutlinedTextField(
                    values[key].orEmpty(), { values[key] = it }, label = { Text(key) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("param_$key")
                )
                // A param with known choices gets buttons that fill in its field; pressing one
                // does not save.
                val choices = choicesFor(block.type, key)
                if (choices.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        choices.forEach { choice -> TextButton(onClick = { values[key] = choice }) { Text(choice) } }
                    }
                }
            }
            Row {
                TextButton(onClick = onClose) { Text("閉じる") }
                // Saves every original key, with an empty string for any missing value. Closing
                // without saving discards the edits.
                Button(onClick = { onSave(block.params.keys.associateWith { values[it].orEmpty() }) }) { Text("保存") }
            }
        }
    }
}

/** The run's log, newest line kept in view. */
@Composable
private fun LogConsole(liveLogs: State<List<String>>) {
    val logs = liveLogs.value
    val listState = rememberLazyListState()
    // Keyed on the line count, so it reruns whenever a line is added. It is given the State rather
    // than the list, so it reads the latest lines.
    LaunchedEffect(logs.size) { scrollLogsToEnd(listState, liveLogs) }
    // The first padding sits outside the dark background and the second inside it.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxWidth().height(140.dp).padding(8.dp).background(Color(0xFF263238)).padding(6.dp).testTag("log_console")
    ) {
        val content = LogItemContent(logs)
        // A line's text may repeat, so its key is its number with its text.
        val lineKeys = logs.mapIndexed { index, line -> "$index $line" }
        // For example, two equal "OK" lines get the keys "0 OK" and "1 OK", so the keys stay
        // distinct.
        items(
            count = logs.size,
            key = KeyedItemKey({ it }, lineKeys),
            contentType = ItemContentType(DefaultItemContentType, logs)
        ) { content.invoke(this, it) }
    }
}
