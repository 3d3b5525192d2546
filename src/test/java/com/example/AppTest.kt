/*
 * Drives MainActivity through its Compose UI with a Compose test rule. Each test reads the
 * activity's WorkflowViewModel to check the state behind the screen. Helpers scroll the lazy lists
 * tagged block_list and palette to a node before clicking it, then wait for idle so the next
 * lookup sees the recomposed tree. resetDatabase after each test drops the database instance so
 * the next test opens it anew.
 */
package com.example

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow
import com.example.ui.WorkflowViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so every use asks ViewModelProvider again. The activity is its owner, so
     * it is the same instance the screen uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[WorkflowViewModel::class.java]

    @After
    fun tearDown() = resetDatabase()

    /**
     * Polls the semantics tree for up to 20 seconds. It only needs at least one matching node, so
     * several matches are fine.
     */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    /**
     * Finds the node with the action's content description inside the block tagged block_<id>, so
     * buttons that repeat on every block are told apart.
     */
    private fun clickOnBlock(blockId: String, action: String) =
        clickInList(hasContentDescription(action) and hasAnyAncestor(hasTestTag("block_$blockId")))

    private fun clickInList(matcher: SemanticsMatcher) {
        rule.onNodeWithTag("block_list").performScrollToNode(matcher)
        // The click goes through the OnClick semantics action rather than a touch gesture, so it
        // works on the node found after scrolling.
        rule.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun pick(title: String) {
        // The palette is scrolled first because a lazy list may not have composed the entry yet,
        // and click would then find no node.
        rule.onNodeWithTag("palette").performScrollToNode(hasText(title, substring = true))
        click(title)
        rule.waitForIdle()
    }

    @Test
    fun startAsksPermissionsListsTemplatesAndOpensOne() {
        // Robolectric's activity shadow records the last permission request. This assertion checks
        // that launch asked for both permissions in one request and in this order.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA), asked)
        waitFor(hasText("朝のルーティン", substring = true))
        waitFor(hasText("SOS モールス信号", substring = true))
        click("バッテリー診断")
        waitFor(hasText("もしバッテリー残量チェック"))
        rule.onNodeWithContentDescription("戻る").performClick()
        waitFor(hasText("朝のルーティン", substring = true))
        // Going back from the workspace must clear the selection.
        assertEquals(null, viewModel.selectedWorkflow.value)
    }

    @Test
    fun createEditTriggerAndDeleteAWorkflow() {
        rule.onNodeWithContentDescription("新規作成").performClick()
        rule.onNodeWithTag("workflow_name").performTextInput("テスト")
        click("作成")
        waitFor(hasText("ブロックを追加"))
        // Each title is added at the end, so the list becomes the initial first block, then loop,
        // compare and wait. The destructuring below depends on that order.
        for (title in listOf("N回繰り返す", "もし値の比較なら", "待機 (秒)")) {
            clickInList(hasText("ブロックを追加"))
            pick(title)
        }
        val (_, loop, compare, wait) = viewModel.blocks.value
        // The loop's body is reached through its THEN add button, and the later assertion reads
        // the loop's subBlocks for it.
        clickInList(hasText("THEN にブロックを追加") and hasAnyAncestor(hasTestTag("block_${loop.id}")))
        pick("トーストを表示")
        clickInList(hasText("ELSE にブロックを追加") and hasAnyAncestor(hasTestTag("block_${compare.id}")))
        pick("履歴ログに保存")
        // Clicking the wait block's title opens its editor, where the duration field is tagged
        // param_duration_sec.
        clickInList(hasText("待機 (秒)"))
        rule.onNodeWithTag("param_duration_sec").performTextReplacement("5")
        rule.onNodeWithText("保存").performClick()
        // Traced: duplicate wait gives START, loop, compare, wait, wait-copy. Moving compare up
        // gives START, compare, loop, wait, wait-copy. Deleting the last block leaves the order
        // asserted below.
        clickOnBlock(wait.id, "複製")
        clickOnBlock(compare.id, "上へ")
        rule.waitForIdle()
        // The blocks are read again after idling so that last() is the duplicate, not the original
        // wait.
        clickOnBlock(viewModel.blocks.value.last().id, "削除")
        click("画面オン")
        // Leaving and reopening the workflow checks that the edits, the trigger and the nested
        // blocks were saved, not just held on screen.
        rule.onNodeWithContentDescription("戻る").performClick()
        click("テスト")
        waitFor(hasText("ELSE にブロックを追加"))
        val blocks = viewModel.blocks.value
        assertEquals(listOf(BlockType.START, BlockType.IF_COMPARE, BlockType.LOOP, BlockType.DELAY), blocks.map { it.type })
        assertEquals(listOf(BlockType.LOG), blocks[1].elseSubBlocks.map { it.type })
        assertEquals(listOf(BlockType.TOAST), blocks[2].subBlocks.map { it.type })
        assertEquals(listOf(loop.id, wait.id), listOf(blocks[2].id, blocks[3].id))
        assertEquals("5", blocks[3].params["duration_sec"])
        assertEquals("SCREEN_ON", viewModel.selectedWorkflow.value!!.triggerType)
        rule.onNodeWithContentDescription("ワークフローを削除").performClick()
        rule.onNodeWithText("削除").performClick()
        waitFor(hasText("朝のルーティン", substring = true))
        // The view model is polled as well as the screen, because the list can still show the name
        // until the deletion reaches it.
        rule.waitUntil(5_000) { viewModel.workflows.value.none { it.name == "テスト" } }
        rule.onNodeWithText("テスト").assertDoesNotExist()
    }

    @Test
    fun runBlocksFromTheWorkspaceAndReadThenClearTheHistory() {
        waitFor(hasText("朝のルーティン", substring = true))
        click("朝のルーティン")
        waitFor(hasText("ワークフローを実行", substring = true))
        // Runs block m4 alone. Its log has the stretch text but not the greeting from an earlier
        // block. history[0] is the newest entry.
        clickOnBlock("m4", "このブロックを実行")
        rule.waitUntil(10_000) { viewModel.history.value.size == 1 }
        assertTrue(viewModel.history.value[0].logs.contains("朝のストレッチ"))
        assertFalse(viewModel.history.value[0].logs.contains("おはよう"))
        // Runs from m4 to the end, so a later sound block is logged while an earlier wait block is
        // not.
        clickOnBlock("m4", "ここから実行")
        rule.waitUntil(10_000) { viewModel.history.value.size == 2 }
        assertTrue(viewModel.history.value[0].logs.contains("サウンド"))
        assertFalse(viewModel.history.value[0].logs.contains("待機"))
        click("ワークフローを実行")
        // Each run adds one history entry, so a full run brings the count to 3.
        rule.waitUntil(20_000) { viewModel.history.value.size == 3 }
        waitFor(hasText("実行結果: ✅ 正常終了", substring = true) and hasAnyAncestor(hasTestTag("log_console")))
        rule.onNodeWithContentDescription("戻る").performClick()
        rule.onNodeWithContentDescription("実行履歴").performClick()
        waitFor(hasText("朝のルーティン", substring = true) and hasAnyAncestor(hasTestTag("history_list")))
        click("履歴をクリア")
        waitFor(hasText("履歴はありません"))
    }

    @Test
    fun hardwareBroadcastsRunTheWorkflowsWithThatTrigger() {
        val log = listOf(Block("l", BlockType.LOG, mapOf("log_message" to "ran")))
        runBlocking {
            // The workflows are inserted through the repository, not the UI, so they start with
            // nothing but the trigger type set.
            for ((name, trigger) in listOf("充電" to "CHARGER_CONNECT", "画面" to "SCREEN_ON", "手動" to "MANUAL")) {
                viewModel.repository.insertWorkflow(Workflow(name = name, triggerType = trigger, blocksJson = Block.toJsonArray(log)))
            }
        }
        // No workflow listens for this one: it adds nothing.
        rule.activity.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // Only the CHARGER_CONNECT workflow reacts, and its entry is marked as an automatic
        // trigger run.
        rule.activity.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        rule.waitUntil(10_000) { viewModel.history.value.size == 1 }
        val history = viewModel.history.value[0]
        assertEquals("充電", history.workflowName)
        assertTrue(history.logs.startsWith("⚡ [トリガー自動実行ログ]") && history.logs.contains("📝 ran"))
        rule.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        rule.waitUntil(10_000) { viewModel.history.value.size == 2 }
        assertEquals("画面", viewModel.history.value[0].workflowName)
        // The count is checked again to show that SCREEN_ON ran only its own workflow and that the
        // MANUAL one never ran.
        assertEquals(2, viewModel.history.value.size)
    }
}
