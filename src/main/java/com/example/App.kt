/*
 * Builds the app's Compose UI around one shared WorkflowViewModel. App picks the screen by
 * priority: a selected workflow opens its workspace, and otherwise the saveable history flag
 * chooses between history and the home grid. Because of that order, leaving a workspace returns to
 * whichever of those two was showing. A running workflow's alert is drawn above every screen.
 * HomeScreen opens CreateWorkflowDialog and saves its result in a coroutine, and HistoryScreen
 * lists past runs. Grid and list items are resolved by index through lookup helpers that all wrap
 * the same list.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.GridItemsContentTypeLookup
import com.example.ui.GridItemsDefaultContentType
import com.example.ui.GridItemsKeyLookup
import com.example.ui.GridItemsSpanLookup
import com.example.ui.GridWorkflowItemContent
import com.example.ui.LazyHistoryItemContent
import com.example.ui.LazyItemsContentTypeLookup
import com.example.ui.LazyItemsDefaultContentType
import com.example.ui.LazyItemsKeyLookup
import com.example.ui.WorkflowViewModel
import com.example.ui.WorkspaceScreen
import com.example.ui.colorOf
import com.example.ui.createNewWorkflow
import com.example.ui.iconFor
import kotlinx.coroutines.launch

/**
 * Icon choices for the create dialog, with the first as the default; the chosen string is passed
 * unchanged to iconFor for display and to createNewWorkflow.
 */
private val workflowIcons = listOf("auto_awesome", "wb_sunny", "emergency", "battery_charging_full", "notifications", "schedule")
/**
 * Colour choices, independent of the icons, with the first as the default; colorOf renders each
 * swatch and the chosen string goes to createNewWorkflow as is.
 */
private val workflowColors = listOf("#2196F3", "#FF9800", "#F44336", "#4CAF50", "#9C27B0", "#607D8B")

/** The app's screens: home grid, history, or the workspace of the selected workflow; and a running workflow's alert. */
@Composable
fun App() {
    // viewModel() returns the instance kept by the hosting ViewModelStoreOwner, so recomposition
    // and configuration changes reuse it, and every screen below receives this same object.
    val viewModel: WorkflowViewModel = viewModel()
    // collectAsState recomposes App whenever selectedWorkflow or activeAlert emits, which is how
    // the screen switch and the alert follow the view model.
    val selected by viewModel.selectedWorkflow.collectAsState()
    val alert by viewModel.activeAlert.collectAsState()
    // rememberSaveable keeps the flag across configuration changes; it is read only when no
    // workflow is selected.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Copied to a local so the when branch can smart-cast it to non-null, which a
            // delegated property doesn't allow.
            val workflow = selected
            when {
                workflow != null -> WorkspaceScreen(viewModel, workflow)
                showHistory -> HistoryScreen(viewModel) { showHistory = false }
                else -> HomeScreen(viewModel) { showHistory = true }
            }
        }
        // Placed after the Surface so the dialog sits over whichever screen is showing. The empty
        // onDismissRequest ignores back and outside taps, so only the buttons end it, reporting 1
        // or 2 to onSelect; executeBlock's ALERT_DIALOG branch waits for that number and then
        // clears the alert.
        alert?.let { state ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text(state.title) },
                text = { Text(state.message) },
                confirmButton = { TextButton(onClick = { state.onSelect(1) }) { Text(state.btn1) } },
                dismissButton = { TextButton(onClick = { state.onSelect(2) }) { Text(state.btn2) } }
            )
        }
    }
}

/**
 * Two-column grid of workflows: tapping one calls selectWorkflow, which App turns into the
 * workspace screen, and the floating button opens the create dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreen(viewModel: WorkflowViewModel, onShowHistory: () -> Unit) {
    val workflows by viewModel.workflows.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // This scope is cancelled when HomeScreen leaves composition, so a save still running at that
    // moment is cancelled with it.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ワークフロー") },
                actions = { IconButton(onClick = onShowHistory) { Icon(Icons.Filled.History, "実行履歴") } }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, "新規作成") }
        }
    ) { padding ->
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.padding(padding).padding(6.dp)) {
            // Each slot gets its index from items(count), and the content, key, span and
            // content-type lookups all resolve that index against the same workflows list. Keys
            // are workflow ids, so cells keep their state when the order changes. A span of 1
            // fills one of the two columns.
            val content = GridWorkflowItemContent(workflows) { viewModel.selectWorkflow(it) }
            items(
                count = workflows.size,
                key = GridItemsKeyLookup({ it.id }, workflows),
                span = GridItemsSpanLookup({ GridItemSpan(1) }, workflows),
                contentType = GridItemsContentTypeLookup(GridItemsDefaultContentType, workflows)
            ) { content.invoke(this, it) }
        }
    }
    // The dialog is closed before the save is launched, so the same dialog can't start a second
    // create while the first is still running.
    if (creating) {
        CreateWorkflowDialog(onDismiss = { creating = false }) { name, icon, color ->
            creating = false
            // createNewWorkflow suspends, so it runs in the composable's scope instead of the
            // click callback.
            scope.launch { createNewWorkflow(viewModel, name, icon, color) }
        }
    }
}

/**
 * Keeps name, icon and colour in its own state and saves nothing. The create button stays disabled
 * while the name is blank, and onCreate gets the name trimmed.
 */
@Composable
private fun CreateWorkflowDialog(onDismiss: () -> Unit, onCreate: (String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var icon by remember { mutableStateOf(workflowIcons.first()) }
    var color by remember { mutableStateOf(workflowColors.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新しいワークフロー") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("名前") }, singleLine = true, modifier = Modifier.testTag("workflow_name"))
                Row {
                    workflowIcons.forEach { option ->
                        IconButton(onClick = { icon = option }) {
                            // The selected icon is tinted with the selected colour, previewing
                            // both choices together; the rest are gray.
                            Icon(iconFor(option), option, tint = if (option == icon) colorOf(color) else Color.Gray)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A 3dp black ring marks the chosen swatch; the others get a zero-width
                    // border.
                    workflowColors.forEach { option ->
                        Box(
                            Modifier.size(32.dp).background(colorOf(option), CircleShape)
                                .border(if (option == color) 3.dp else 0.dp, Color.Black, CircleShape)
                                .clickable { color = option }.testTag("color_$option")
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onCreate(name.trim(), icon, color) }, enabled = name.isNotBlank()) { Text("作成") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistoryScreen(viewModel: WorkflowViewModel, onBack: () -> Unit) {
    val history by viewModel.history.collectAsState()
    // System back clears the history flag, the same as the toolbar arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("実行履歴") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る") } },
                actions = { TextButton(onClick = viewModel::clearHistory) { Text("履歴をクリア") } }
            )
        }
    ) { padding ->
        if (history.isEmpty()) {
            // Drawn in addition to the list, which is still composed with zero items.
            Text("履歴はありません", Modifier.padding(padding).padding(16.dp))
        }
        LazyColumn(Modifier.padding(padding).testTag("history_list")) {
            // Items resolve by index against the same history list, with history ids as keys.
            val content = LazyHistoryItemContent(history)
            items(
                count = history.size,
                key = LazyItemsKeyLookup({ it.id }, history),
                contentType = LazyItemsContentTypeLookup(LazyItemsDefaultContentType, history)
            ) { content.invoke(this, it) }
        }
    }
}
