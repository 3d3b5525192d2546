/*
 * Runs workflows through a WorkflowViewModel built directly on the application, with no activity.
 * A run selects a workflow, starts runWorkspace, and pumps the main looper until a new history
 * entry appears. Each pump also answers any open alert with the chosen button. Assertions then
 * read that entry, the view model's variables and live logs, and Robolectric shadows of the toast,
 * notification, clipboard, camera and battery services.
 */
package com.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.hardware.Camera
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.example.data.Block
import com.example.data.BlockType
import com.example.data.Workflow
import com.example.data.WorkflowHistory
import com.example.ui.WorkflowViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = WorkflowViewModel(app)

    @After
    fun tearDown() = resetDatabase()

    /** Runs the workflow from its workspace, answers an alert with the choice, and gives its history entry. */
    private fun run(workflow: Workflow, alertChoice: Int = 1): WorkflowHistory {
        // Waiting for a count greater than before, not for a fixed count, lets one test make
        // several runs.
        val before = viewModel.history.value.size
        viewModel.selectWorkflow(workflow)
        viewModel.runWorkspace()
        // The step answers the alert every time an alert is active, so ALERT_DIALOG blocks do not
        // hold the run forever.
        pumpUntil(step = { viewModel.activeAlert.value?.onSelect?.invoke(alertChoice) }) { viewModel.history.value.size > before }
        return viewModel.history.value.first()
    }

    private fun run(vararg blocks: Block, alertChoice: Int = 1) =
        run(Workflow(id = 99, name = "test", blocksJson = Block.toJsonArray(blocks.toList())), alertChoice)

    private fun block(type: BlockType, vararg params: Pair<String, String>, then: List<Block> = emptyList(), otherwise: List<Block> = emptyList()) =
        Block(type.name + params.hashCode(), type, mapOf(*params), then, otherwise)

    @Test
    fun templatesRunToTheirEndAndTheBatteryDecidesTheBranch() {
        // Waits for the three built-in templates before destructuring them.
        pumpUntil { viewModel.workflows.value.size == 3 }
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val (check, sos, morning) = viewModel.workflows.value
        val seen = mutableSetOf<String?>()
        viewModel.selectWorkflow(morning)
        viewModel.runWorkspace()
        // runningBlockId is sampled on every pump, so even a briefly highlighted block such as m3
        // is caught.
        pumpUntil(step = { seen += viewModel.runningBlockId.value }) { viewModel.history.value.isNotEmpty() }
        assertTrue("m3" in seen)
        assertEquals("朝のストレッチをしましょう！", ShadowToast.getTextOfLatestToast())
        for (history in listOf(viewModel.history.value.first(), run(sos), run(check))) {
            assertTrue(history.isSuccess)
            assertTrue(history.logs.endsWith("🏁 実行結果: ✅ 正常終了"))
        }
        // With capacity 80, the check takes the at-least-half branch.
        assertTrue(viewModel.liveLogs.value.any { it.contains("5割以上") })
        assertFalse(viewModel.liveLogs.value.any { it.contains("5割未満") })
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 30)
        assertTrue(run(check).logs.contains("5割未満です"))
        // At 30 the other branch runs, and the earlier branch's line is gone from liveLogs.
        assertFalse(viewModel.liveLogs.value.any { it.contains("5割以上") })
    }

    @Test
    fun variablesLoopsBranchesFilesNotificationsPhotoAndAlert() {
        // The front camera is registered as id 1, so opening id 1 shows that camera_facing chose
        // front.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Traced: x=5 and y=5*3=15. Since 15>9, the loop adds 1 to n and breaks when n==3, leaving
        // n=3. That makes t="y=15 n=3". alertChoice 2 takes the otherwise branch, so choice is B.
        val history = run(
            block(BlockType.SET_VARIABLE, "variable_name" to "x", "value" to "5"),
            block(BlockType.CALCULATE, "variable_name" to "y", "value1" to "[x]", "operator" to "*", "value2" to "3"),
            block(BlockType.SET_VARIABLE, "variable_name" to "n", "value" to "0"),
            // 15 > 9 holds as numbers, not as text.
            block(BlockType.IF_COMPARE, "value1" to "[y]", "operator" to ">", "value2" to "9", then = listOf(
                block(BlockType.LOOP, "count" to "5", then = listOf(
                    block(BlockType.CALCULATE, "variable_name" to "n", "value1" to "[n]", "operator" to "+", "value2" to "1"),
                    block(BlockType.IF_COMPARE, "value1" to "[n]", "operator" to "==", "value2" to "3", then = listOf(block(BlockType.BREAK)))
                ))
            )),
            block(BlockType.CREATE_TEXT, "variable_name" to "t", "template" to "y=[y] n=[n]"),
            block(BlockType.WRITE_FILE, "variable_name" to "file", "content" to "[t]", "filename" to "out.txt"),
            block(BlockType.SYSTEM_NOTIFICATION, "title" to "[t]", "content" to "c", "progress" to "40"),
            block(BlockType.TAKE_PHOTO, "variable_name" to "photo", "camera_facing" to "front", "media_type" to "photo"),
            block(BlockType.ALERT_DIALOG, "title" to "q", "message" to "m", "btn1_label" to "A", "btn2_label" to "B",
                then = listOf(block(BlockType.SET_VARIABLE, "variable_name" to "choice", "value" to "A")),
                otherwise = listOf(block(BlockType.SET_VARIABLE, "variable_name" to "choice", "value" to "B"))),
            alertChoice = 2
        )
        assertTrue(history.logs, history.isSuccess)
        val variables = viewModel.variables
        assertEquals(listOf("15", "3", "y=15 n=3", "B"), listOf(variables["y"], variables["n"], variables["t"], variables["choice"]))
        assertEquals("y=15 n=3", File(variables["file"]!!).readText())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("y=15 n=3", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        // Id 1 is the camera registered as front-facing above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(File(variables["photo"]!!).exists())
    }

    @Test
    fun aNumberThatDoesNotParseEndsTheRunAsFailed() {
        // DELAY with "abc" fails at that block, so the run ends failed and the toast after it
        // never shows.
        val history = run(block(BlockType.DELAY, "duration_sec" to "abc"), block(BlockType.TOAST, "message" to "after"))
        assertFalse(history.isSuccess)
        assertTrue(history.logs.contains("🚨"))
        assertFalse(ShadowToast.showedToast("after"))
    }

    @Test
    fun settingsCopyToTheClipboardAndARestartResetsTheVariables() {
        // [a] in text_param resolves to 1 before it is copied. The restart setting comes last and
        // empties the variables.
        run(
            block(BlockType.SET_VARIABLE, "variable_name" to "a", "value" to "1"),
            block(BlockType.SET_SETTING, "setting_type" to "クリップボード", "setting_value" to "", "text_param" to "[a]"),
            block(BlockType.SET_SETTING, "setting_type" to "Wi-Fi", "setting_value" to "OFF", "text_param" to ""),
            block(BlockType.SET_SETTING, "setting_type" to "模擬再起動", "setting_value" to "", "text_param" to "")
        )
        assertEquals("1", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast("Wi-Fi OFF 設定が有効になりました"))
        assertTrue(viewModel.variables.isEmpty())
    }
}
