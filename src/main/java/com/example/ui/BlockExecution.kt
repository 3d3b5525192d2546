/*
 * Interprets a workflow's blocks for WorkflowViewModel. executeBlocks walks a list, records each
 * block id in _runningBlockId, substitutes variables into every param, and hands the block to
 * executeBlock, which dispatches on BlockType. Branch, loop and alert blocks recurse into
 * executeBlocks with subBlocks or elseSubBlocks, so a variable written by one block is seen by
 * every later one, nested or not. Failures are exceptions: bad numbers, unknown operators or
 * settings, and missing sensors or cameras all throw. Helpers that touch UI or the camera switch
 * to Dispatchers.Main first.
 */
package com.example.ui

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import com.example.data.Block
import com.example.data.BlockType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Matches "[name]" where name is one or more characters with no brackets, and group 1 is the name.
 * With user set to Bob, "Hi [user]!" becomes "Hi Bob!", while "[x]" with x unset stays as written.
 */
private val variableReference = Regex("\\[([^\\[\\]]+)]")
private const val NOTIFICATION_CHANNEL = "workflow"

/** Replaces each "[name]" whose variable is set by that variable's value. */
private fun WorkflowViewModel.substituteVariables(text: String): String =
    variableReference.replace(text) { match -> variables[match.groupValues[1]] ?: match.value }

/**
 * A missing key or text such as "3 sec" throws an IllegalArgumentException that names the key and
 * quotes the raw value.
 */
private fun number(params: Map<String, String>, key: String): Double =
    params[key]?.trim()?.toDoubleOrNull() ?: throw IllegalArgumentException("$key は数値ではありません: \"${params[key]}\"")

/**
 * Whole finite values print without a fraction: 5.0 gives "5", while 2.5 stays "2.5". Infinity
 * skips the Long path and prints "Infinity", and NaN fails the equality and prints "NaN".
 */
private fun formatNumber(value: Double): String =
    if (value == Math.floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

/** Numbers are compared as numbers when both sides parse, text otherwise. */
private fun compareValues(left: String, operator: String, right: String): Boolean {
    val a = left.trim().toDoubleOrNull()
    val b = right.trim().toDoubleOrNull()
    // Example: "10" and " 9" both parse, so 10.0 is compared with 9.0 and ">" is true. "10"
    // against "9a" falls back to untrimmed string order, where "10" sorts before "9a".
    val order = if (a != null && b != null) a.compareTo(b) else left.compareTo(right)
    return when (operator.trim()) {
        ">" -> order > 0
        "<" -> order < 0
        ">=" -> order >= 0
        "<=" -> order <= 0
        "==" -> order == 0
        "!=" -> order != 0
        else -> throw IllegalArgumentException("不明な演算子: $operator")
    }
}

/**
 * Zero divisors are rejected because Double division would return Infinity or NaN instead of
 * failing.
 */
private fun calculate(left: Double, operator: String, right: Double): Double = when (operator.trim()) {
    "+" -> left + right
    "-" -> left - right
    "*" -> left * right
    "/" -> if (right == 0.0) throw ArithmeticException("0で割ることはできません") else left / right
    else -> throw IllegalArgumentException("不明な演算子: $operator")
}

private fun Context.batteryLevel(): Int =
    (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

/** Runs the blocks in order; BREAK ends the innermost LOOP, any other failure ends the run. */
internal suspend fun WorkflowViewModel.executeBlocks(blocks: List<Block>) {
    for (block in blocks) {
        // Also set for nested blocks, so it names the innermost block that has started.
        _runningBlockId.value = block.id
        // Params are substituted on a copy right before the block runs, so a variable set by an
        // earlier block is visible and the stored block keeps its "[name]" text. Nested blocks are
        // copied unchanged and substituted when their own executeBlocks call reaches them.
        executeBlock(block.copy(params = block.params.mapValues { substituteVariables(it.value) }))
    }
}

private suspend fun WorkflowViewModel.executeBlock(block: Block) {
    val context: Application = getApplication()
    val params = block.params
    fun param(key: String) = params[key].orEmpty()
    // Writes under the variable_name param, which later blocks read back as "[name]" through
    // substituteVariables, and logs the assignment.
    fun store(value: String) {
        variables[param("variable_name")] = value
        addLog("📦 [${param("variable_name")}] = $value")
    }
    when (block.type) {
        BlockType.START -> addLog("▶️ 実行開始")
        BlockType.TOAST -> {
            withContext(Dispatchers.Main) { showMessageToast(context, param("message")) }
            addLog("💬 トースト: ${param("message")}")
        }
        BlockType.SPEAK -> {
            // QUEUE_ADD appends after any utterance still playing, with the block id as the
            // utterance id. speak returns at once, so the run goes on while speech plays.
            textToSpeech.speak(param("text"), TextToSpeech.QUEUE_ADD, null, block.id)
            addLog("🗣️ 読み上げ: ${param("text")}")
        }
        BlockType.VIBRATE -> {
            val duration = number(params, "duration").toLong()
            // Double Pulse is wait, buzz, a pause of half the duration, then buzz again, with -1
            // for no repeat: duration 400 gives 0, 400, 200, 400 ms. Every other pattern, Short
            // and Long included, is one pulse of duration.
            val effect = when (param("pattern")) {
                "Double Pulse" -> VibrationEffect.createWaveform(longArrayOf(0, duration, duration / 2, duration), -1)
                else -> VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(effect)
            addLog("📳 バイブレーション: ${param("pattern")} ${duration}ms")
        }
        BlockType.SOUND -> {
            val type = when (param("sound_type")) {
                "Alarm" -> RingtoneManager.TYPE_ALARM
                "Ringtone" -> RingtoneManager.TYPE_RINGTONE
                else -> RingtoneManager.TYPE_NOTIFICATION
            }
            withContext(Dispatchers.Main) {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type))?.play()
            }
            addLog("🔔 サウンド再生: ${param("sound_type")}")
        }
        BlockType.DELAY -> {
            val seconds = number(params, "duration_sec")
            addLog("⏳ ${formatNumber(seconds)}秒待機")
            // Fractions are allowed, so 1.5 waits 1500 ms. delay is cancellable, so cancelling the
            // run ends the wait.
            delay((seconds * 1000).toLong())
        }
        BlockType.LOG -> addLog("📝 ${param("log_message")}")
        BlockType.LOOP -> {
            // count is truncated toward zero; for 0 or a negative count the range 1..count is
            // empty and the body never runs.
            val count = number(params, "count").toInt()
            // The catch sits outside the for, so a BREAK ends all remaining iterations, not just
            // the current one.
            try {
                for (i in 1..count) {
                    addLog("🔁 ループ $i/$count")
                    executeBlocks(block.subBlocks)
                }
            } catch (e: BreakException) {
                addLog("⏹ ループを抜けました")
            }
        }
        BlockType.BREAK -> throw BreakException()
        BlockType.IF_BATTERY -> {
            val level = context.batteryLevel()
            val limit = number(params, "value")
            // Only Less Than is tested and any other operand means strictly greater, so a level
            // equal to the limit takes the else branch under either operand.
            val result = if (param("operand") == "Less Than") level < limit else level > limit
            addLog("🔋 バッテリー $level% ${param("operand")} ${formatNumber(limit)}: $result")
            executeBlocks(if (result) block.subBlocks else block.elseSubBlocks)
        }
        BlockType.IF_COMPARE -> {
            val result = compareValues(param("value1"), param("operator"), param("value2"))
            addLog("🔀 ${param("value1")} ${param("operator")} ${param("value2")}: $result")
            executeBlocks(if (result) block.subBlocks else block.elseSubBlocks)
        }
        BlockType.ALERT_DIALOG -> {
            // App shows the dialog while _activeAlert is non-null, and its buttons complete this
            // deferred with 1 or 2; a second complete on a finished deferred has no effect.
            val choice = CompletableDeferred<Int>()
            _activeAlert.value = ActiveAlertState(param("title"), param("message"), param("btn1_label"), param("btn2_label")) {
                choice.complete(it)
            }
            addLog("❓ アラート: ${param("title")}")
            // The finally clears the alert even when the run is cancelled during await, so no
            // dialog outlives its run.
            val selected = try {
                choice.await()
            } finally {
                _activeAlert.value = null
            }
            addLog("👆 選択: ${if (selected == 1) param("btn1_label") else param("btn2_label")}")
            executeBlocks(if (selected == 1) block.subBlocks else block.elseSubBlocks)
        }
        BlockType.COMMENT -> Unit
        BlockType.SET_VARIABLE -> store(param("value"))
        BlockType.CALCULATE ->
            store(formatNumber(calculate(number(params, "value1"), param("operator"), number(params, "value2"))))
        BlockType.CREATE_TEXT -> store(param("template"))
        BlockType.GET_BATTERY -> store(context.batteryLevel().toString())
        // A new SimpleDateFormat is made per call because the class is not thread-safe; it formats
        // in the default locale and time zone.
        BlockType.GET_TIME -> store(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))
        BlockType.GET_DATE -> store(SimpleDateFormat(param("format"), Locale.getDefault()).format(Date()))
        BlockType.GET_ANDROID_VERSION -> store("${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        BlockType.GET_DEVICE_INFO -> store(deviceInfo(context, param("info_type")))
        BlockType.GET_GPS -> store(lastLocation(context))
        BlockType.GET_ACCELERATION -> store(acceleration(context))
        BlockType.GET_CPU_TEMP -> {
            // The file holds thousandths of a degree, so 42500 is stored as "42.5℃"; a missing
            // file or non-numeric text throws.
            val milliDegrees = File("/sys/class/thermal/thermal_zone0/temp").readText().trim().toDouble()
            store("%.1f℃".format(milliDegrees / 1000))
        }
        BlockType.SET_SETTING -> applySetting(context, param("setting_type"), param("setting_value"), param("text_param"))
        BlockType.WRITE_FILE -> {
            // The name is resolved against filesDir and writeText replaces any existing content;
            // the absolute path becomes the variable's value.
            val file = File(context.filesDir, param("filename"))
            file.writeText(param("content"))
            addLog("💾 ファイルに保存: ${file.name}")
            store(file.absolutePath)
        }
        BlockType.SYSTEM_NOTIFICATION -> {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL, "ワークフロー通知", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(param("title"))
                .setContentText(param("content"))
            // Progress is shown only when the param parses as an integer, on a 0 to 100 scale.
            param("progress").trim().toIntOrNull()?.let { builder.setProgress(100, it, false) }
            // The id comes from the block id, so running the same block again replaces its earlier
            // notification.
            manager.notify(block.id.hashCode(), builder.build())
            addLog("🔔 通知: ${param("title")}")
        }
        BlockType.TAKE_PHOTO -> {
            // The Japanese front label, or the word front in any case, picks the front camera;
            // anything else picks the back one.
            val front = param("camera_facing").let { it.contains("前面") || it.contains("front", ignoreCase = true) }
            val path = takePicture(context, front)
            addLog("📷 撮影 (${param("media_type")}): $path")
            store(path)
        }
    }
}

/**
 * Every branch runs on Main because they show toasts or use the clipboard; an unknown type throws
 * before the log line is written.
 */
private suspend fun WorkflowViewModel.applySetting(context: Context, type: String, value: String, text: String) {
    withContext(Dispatchers.Main) {
        when (type) {
            "Wi-Fi" -> showWifiToast(context, value)
            "画面の明るさ" -> showBrightnessToast(context, value.trim().toIntOrNull() ?: throw IllegalArgumentException("明るさは数値ではありません: \"$value\""))
            "省電力モード" -> showPowerModeToast(context, value)
            "テーマ" -> showThemeToast(context, value)
            "クリップボード" -> copyTextToClipboard(context, text, this@applySetting)
            "模擬再起動" -> {
                resetWorkspaceState()
                showSimulatedRestartToast(context)
            }
            "セーフシャットダウン" -> showSafeModeToast(context)
            else -> throw IllegalArgumentException("不明な設定: $type")
        }
    }
    addLog("⚙️ $type: $value")
}

/**
 * Chosen by substring, with RAM checked first: available memory or free internal storage is
 * reported in whole megabytes, with bytes divided by 1048576 and truncated. Any other type gives
 * manufacturer and model.
 */
private fun deviceInfo(context: Context, infoType: String): String = when {
    infoType.contains("RAM") -> {
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        "${memory.availMem / (1024 * 1024)}MB"
    }
    infoType.contains("ROM") -> "${StatFs(context.filesDir.path).availableBytes / (1024 * 1024)}MB"
    else -> "${Build.MANUFACTURER} ${Build.MODEL}"
}

@SuppressLint("MissingPermission")
private fun lastLocation(context: Context): String {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only cached fixes are used, GPS first and then network. No new fix is requested, so with
    // neither cached the call throws.
    val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        ?: throw IllegalStateException("位置情報を取得できません")
    return "${location.latitude},${location.longitude}"
}

/** Waits up to two seconds for one accelerometer reading. */
private suspend fun acceleration(context: Context): String {
    val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: throw IllegalStateException("加速度センサーがありません")
    // The listener unregisters itself on the first event. After 2000 ms the block is cancelled,
    // invokeOnCancellation unregisters the listener, and the null result throws.
    val values = withTimeoutOrNull(2000) {
        suspendCancellableCoroutine<FloatArray> { continuation ->
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    manager.unregisterListener(this)
                    // isActive stops a resume after cancellation; values are copied because the
                    // system may reuse the event's array.
                    if (continuation.isActive) continuation.resume(event.values.copyOf())
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
            continuation.invokeOnCancellation { manager.unregisterListener(listener) }
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    } ?: throw IllegalStateException("加速度センサーの値を取得できません")
    return values.take(3).joinToString(",") { "%.2f".format(it) }
}

/** Takes one picture with the camera that faces the asked way and writes it to the app's files. */
@Suppress("DEPRECATION")
private suspend fun takePicture(context: Context, front: Boolean): String = withContext(Dispatchers.Main) {
    val facing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
    // The first camera id with the wanted facing is used; with no match the block fails.
    val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
        Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == facing
    } ?: throw IllegalStateException("カメラがありません")
    val camera = Camera.open(cameraId)
    try {
        // The Camera API takes a picture only after a preview target is set and preview has
        // started; a SurfaceTexture gives it a target without a visible view.
        camera.setPreviewTexture(SurfaceTexture(0))
        camera.startPreview()
        val jpeg = suspendCancellableCoroutine<ByteArray> { continuation ->
            camera.takePicture(null, null) { data, _ -> continuation.resume(data ?: ByteArray(0)) }
        }
        val file = File(context.filesDir, "photo_${System.currentTimeMillis()}.jpg")
        file.writeBytes(jpeg)
        file.absolutePath
    } finally {
        // release runs even when capture or the write throws, so the camera is freed.
        camera.release()
    }
}

/** The values that the run knows for a block kind's choice params, offered by the block editor. */
internal fun choicesFor(type: BlockType, key: String): List<String> = when (key) {
    "setting_type" -> listOf("Wi-Fi", "画面の明るさ", "省電力モード", "テーマ", "クリップボード", "模擬再起動", "セーフシャットダウン")
    "pattern" -> listOf("Short", "Long", "Double Pulse")
    "operand" -> listOf("Greater Than", "Less Than")
    "operator" -> if (type == BlockType.CALCULATE) listOf("+", "-", "*", "/") else listOf(">", "<", ">=", "<=", "==", "!=")
    "sound_type" -> listOf("Notification", "Alarm", "Ringtone")
    else -> emptyList()
}
