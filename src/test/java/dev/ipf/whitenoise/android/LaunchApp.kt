/*
 * Launches MainActivity under Robolectric with native graphics, draws the window's decor view on
 * the UI thread into an ARGB bitmap of the same size, and writes it as a PNG to target/launch.png.
 * It asserts nothing; the image is its output.
 */
package dev.ipf.whitenoise.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app under Robolectric and writes its first screen to target/launch.png (README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitForIdle()
        val decorView = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { decorView.draw(Canvas(bitmap)) }
        // The target directory must already exist, or opening the stream throws.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
