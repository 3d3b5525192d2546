/*
 * Starts MainActivity under Robolectric and idles the main looper in short passes until the view
 * model's workflow list has been non-empty on 20 passes or 20 seconds have gone by. It then draws
 * the window's decor view into a bitmap and writes that bitmap as a PNG.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.ui.WorkflowViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part and no more. It starts MainActivity under Robolectric, lets the
 * home screen settle and saves it to target/screenshot.png. Run by name: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Asking ViewModelProvider with the activity as owner returns the same WorkflowViewModel
        // the activity uses, so the loop sees the list the screen shows.
        val viewModel = ViewModelProvider(activity)[WorkflowViewModel::class.java]
        val end = System.currentTimeMillis() + 20_000
        var settled = 0
        // Passes are counted whenever the list is non-empty and are never reset, so the loop ends
        // about a second of 50 ms passes after data arrives. If no workflow ever loads, the
        // 20-second deadline ends it and the screenshot is taken anyway.
        while (settled < 20 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            if (viewModel.workflows.value.isNotEmpty()) settled++
        }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix to a
        // 411x891 dp screen. Native graphics mode lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        // The path is relative to the working directory. use closes the stream even if compress
        // throws, and the quality argument has no effect on PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
