/*
 * Holds the state of the workflow being edited and runs workflows. The block list is kept both
 * parsed in _blocks and as JSON in the selected workflow. Every edit builds a new list, often
 * through the recursive mapBlock, and hands it to saveBlocks, which publishes the list and writes
 * the workflow through the DAO. Runs go through runBlocks, which resets the variables and turns
 * errors into a logged failure. A receiver registered in init and removed in onCleared turns power
 * and screen broadcasts into dispatchHardwareAction calls.
 */
package com.example.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow
import com.example.data.WorkflowDao
import com.example.data.WorkflowHistory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkflowViewModel(application: Application) : AndroidViewModel(application) {
    val repository: WorkflowDao = AppDatabase.getDatabase(application, viewModelScope).workflowDao()

    /**
     * Eagerly starts collecting at construction, so the value is current before any screen
     * collects. Until the first database emission it is an empty list, not a loading state.
     */
    val workflows: StateFlow<List<Workflow>> =
        repository.getAllWorkflows().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val history: StateFlow<List<WorkflowHistory>> =
        repository.getAllHistory().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The selected workflow and its parsed blocks are separate flows. selectWorkflow keeps them in
     * step by parsing blocksJson, and saveBlocks does so by serialising the list back into it.
     */
    private val _selectedWorkflow = MutableStateFlow<Workflow?>(null)
    val selectedWorkflow: StateFlow<Workflow?> = _selectedWorkflow
    private val _blocks = MutableStateFlow<List<Block>>(emptyList())
    val blocks: StateFlow<List<Block>> = _blocks
    private val _selectedBlock = MutableStateFlow<Block?>(null)
    val selectedBlock: StateFlow<Block?> = _selectedBlock

    /**
     * These mutable flows are internal so run code in this module can write them; screens get only
     * the read-only views.
     */
    internal val _isExecuting = MutableStateFlow(false)
    val isExecuting: StateFlow<Boolean> = _isExecuting
    internal val _runningBlockId = MutableStateFlow<String?>(null)
    val runningBlockId: StateFlow<String?> = _runningBlockId
    internal val _activeAlert = MutableStateFlow<ActiveAlertState?>(null)
    val activeAlert: StateFlow<ActiveAlertState?> = _activeAlert
    internal val _liveLogs = MutableStateFlow<List<String>>(emptyList())
    val liveLogs: StateFlow<List<String>> = _liveLogs

    /** The run's variables by name, read back through "[name]" in params. */
    internal val variables = ConcurrentHashMap<String, String>()

    /**
     * Created with an empty init listener and shut down in onCleared.
     */
    internal val textToSpeech = TextToSpeech(application) { }

    // System broadcasts reach receivers registered while the app runs, not manifest ones.
    private val hardwareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent with no action is ignored.
            val action = intent.action ?: return
            // onReceive runs on the main thread, so the work moves onto Dispatchers.Default in
            // viewModelScope and is cancelled along with the ViewModel.
            viewModelScope.launch(Dispatchers.Default) { dispatchHardwareAction(action) }
        }
    }

    init {
        // Only these three actions reach onReceive.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Registered on the application context as not exported, so other apps cannot send it
        // broadcasts while system broadcasts still arrive.
        ContextCompat.registerReceiver(application, hardwareReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Undoes the registration made in init. The receiver holds this ViewModel, whose scope is
     * cancelled after clearing, so a later broadcast could start no work.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(hardwareReceiver)
        textToSpeech.shutdown()
    }

    /**
     * Switching workflows reparses the blocks from the stored JSON and drops the block selection,
     * so the editor never shows a block from the previous workflow. Passing null empties the list.
     */
    fun selectWorkflow(workflow: Workflow?) {
        _selectedWorkflow.value = workflow
        _blocks.value = workflow?.let { Block.fromJsonArrayString(it.blocksJson) } ?: emptyList()
        _selectedBlock.value = null
    }

    fun addLog(message: String) {
        // update applies its change atomically, so lines added from several coroutines at once are
        // all kept.
        _liveLogs.update { it + message }
    }

    fun saveHistoryEntry(workflowId: Long, workflowName: String, isSuccess: Boolean, logs: String) {
        // The insert is launched in viewModelScope and the caller does not wait for it.
        viewModelScope.launch {
            repository.insertHistory(WorkflowHistory(workflowId = workflowId, workflowName = workflowName, isSuccess = isSuccess, logs = logs))
        }
    }

    fun clearHistory() {
        viewModelScope.launch { repository.clearHistory() }
    }

    fun selectBlockForEditing(block: Block?) {
        _selectedBlock.value = block
    }

    /** Keeps the changed selected workflow and stores it. */
    private fun storeSelected(change: (Workflow) -> Workflow) {
        // With no workflow selected, the change is dropped and nothing is stored.
        val updated = change(_selectedWorkflow.value ?: return)
        // The flow is updated before the write is launched, so the screen sees the change at once
        // while the database write completes later.
        _selectedWorkflow.value = updated
        viewModelScope.launch { repository.updateWorkflow(updated) }
    }

    /** Stores the edited block list of the selected workflow. */
    private fun saveBlocks(newBlocks: List<Block>) {
        // The list is published first so it redraws at once; the JSON is then built from the same
        // list, so the flow and the stored copy agree.
        _blocks.value = newBlocks
        storeSelected { it.copy(blocksJson = Block.toJsonArray(newBlocks)) }
    }

    fun moveBlockUp(blockId: String) = moveBlock(blockId, -1)

    fun moveBlockDown(blockId: String) = moveBlock(blockId, 1)

    /** Swaps the block with its neighbour; a START block stays at the head of the list. */
    private fun moveBlock(blockId: String, by: Int) {
        // Only the top-level list is searched. A sub-block's id gives index -1, and nothing moves.
        val list = _blocks.value.toMutableList()
        val index = list.indexOfFirst { it.id == blockId }
        // For example, with [START, A, B], moving A down gives [START, B, A]. Moving A up is
        // refused because the target is START, and moving an end block past the edge fails the
        // range check.
        val target = index + by
        if (index < 0 || target !in list.indices || BlockType.START in listOf(list[index].type, list[target].type)) return
        // Swaps in one expression: list[target] is read first, also() then overwrites list[target]
        // with list[index], and the saved value is written to list[index].
        list[index] = list[target].also { list[target] = list[index] }
        saveBlocks(list)
    }

    fun removeBlock(blockId: String) {
        // Closes the editor first if it shows the block being deleted.
        if (_selectedBlock.value?.id == blockId) _selectedBlock.value = null
        // Top level only: an id found only inside a branch leaves the list unchanged.
        saveBlocks(_blocks.value.filterNot { it.id == blockId })
    }

    fun removeSubBlockFromParent(parentId: String, blockId: String) {
        if (_selectedBlock.value?.id == blockId) _selectedBlock.value = null
        // The parent is found at any depth, and the child is dropped from whichever of its two
        // lists holds it.
        saveBlocks(mapBlock(_blocks.value, parentId) { parent ->
            parent.copy(
                subBlocks = parent.subBlocks.filterNot { it.id == blockId },
                elseSubBlocks = parent.elseSubBlocks.filterNot { it.id == blockId }
            )
        })
    }

    /** Adds a new block of the type at the end, or at the end of a container's then- or else-branch. */
    fun addBlock(type: BlockType, parentId: String?, isElse: Boolean) {
        val block = Block.createDefaultTemplate(type)
        // A parentId that matches no block leaves the list unchanged, though the list is still
        // saved.
        saveBlocks(
            if (parentId == null) _blocks.value + block
            else mapBlock(_blocks.value, parentId) {
                if (isElse) it.copy(elseSubBlocks = it.elseSubBlocks + block) else it.copy(subBlocks = it.subBlocks + block)
            }
        )
    }

    /** Inserts a copy under fresh ids, its branches included, right after the block. */
    fun duplicateBlock(blockId: String) {
        // The recursion gives every copied block, at every depth, a fresh UUID, so ids stay unique
        // for mapBlock, list keys and test tags.
        fun copyOf(block: Block): Block = block.copy(
            id = UUID.randomUUID().toString(),
            subBlocks = block.subBlocks.map(::copyOf),
            elseSubBlocks = block.elseSubBlocks.map(::copyOf)
        )
        val list = _blocks.value.toMutableList()
        // Only top-level blocks can be duplicated. For example, duplicating A in [START, A, B]
        // gives [START, A, A', B].
        val index = list.indexOfFirst { it.id == blockId }
        if (index < 0) return
        list.add(index + 1, copyOf(list[index]))
        saveBlocks(list)
    }

    fun updateBlockParams(blockId: String, params: Map<String, String>) {
        // Replaces the block's whole params map wherever the block sits in the tree, then clears
        // the selection, which closes the editor.
        saveBlocks(mapBlock(_blocks.value, blockId) { it.copy(params = params) })
        _selectedBlock.value = null
    }

    fun setTrigger(triggerType: String) = storeSelected { it.copy(triggerType = triggerType) }

    fun deleteWorkflow(workflow: Workflow) {
        // Deselects first so the workspace leaves this workflow; the delete itself runs later in
        // viewModelScope.
        selectWorkflow(null)
        viewModelScope.launch { repository.deleteWorkflow(workflow) }
    }

    /** Runs the selected workflow from the workspace: all its blocks, those from fromBlockId on, or only one block. */
    fun runWorkspace(fromBlockId: String? = null, single: Block? = null) {
        val workflow = _selectedWorkflow.value ?: return
        // Nothing runs without a selected workflow or while a run is marked as executing.
        if (_isExecuting.value) return
        val all = _blocks.value
        // single takes precedence over fromBlockId. dropWhile works on the top-level list: for
        // [START, A, B, C], running from B runs [B, C], and an unknown id runs an empty list.
        val toRun = when {
            single != null -> listOf(single)
            fromBlockId != null -> all.dropWhile { it.id != fromBlockId }
            else -> all
        }
        markWorkflowRunStarted()
        // The workflow was captured before the launch, so the finish step records this workflow's
        // id and name even if the selection changes during the run.
        viewModelScope.launch(Dispatchers.Default) {
            val success = runBlocks(toRun)
            finishWorkspaceRun(success, workflow.id, workflow.name)
        }
    }

    /** Runs a workflow to its end outside the workspace, as a hardware trigger does. */
    suspend fun runWorkflowDirect(workflow: Workflow) {
        // Runs in the caller's coroutine from the workflow's stored JSON rather than the workspace
        // list, and marks the start and finish as a workspace run does.
        markWorkflowRunStarted()
        val success = runBlocks(Block.fromJsonArrayString(workflow.blocksJson))
        finishWorkflowRun(workflow, success)
    }

    /** Runs a block list as one run; a failed block ends it, logged and marked unsuccessful. */
    private suspend fun runBlocks(blocks: List<Block>): Boolean {
        var success = true
        // Each run starts with no variables.
        variables.clear()
        try {
            executeBlocks(blocks)
        } catch (e: BreakException) {
            addLog("⏹ ループ外のBREAK: 実行を終了します")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception fails the run, and its message goes to the log, or its class
            // name when it has no message.
            success = false
            addLog("🚨 エラー: ${e.message ?: e.javaClass.simpleName}")
        }
        return success
    }

    /**
     * Leaves the logs and the run flags untouched.
     */
    internal fun resetWorkspaceState() {
        variables.clear()
        _selectedBlock.value = null
        _activeAlert.value = null
    }

    /**
     * Returns a rebuilt tree in which every block with the id, at any depth, is replaced by
     * change. A matched block's own children are not searched further, and a missing id returns an
     * equal tree.
     */
    private fun mapBlock(blocks: List<Block>, id: String, change: (Block) -> Block): List<Block> = blocks.map {
        if (it.id == id) change(it)
        else it.copy(subBlocks = mapBlock(it.subBlocks, id, change), elseSubBlocks = mapBlock(it.elseSubBlocks, id, change))
    }
}
