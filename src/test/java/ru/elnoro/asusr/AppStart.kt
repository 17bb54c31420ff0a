/*
 * Launches the app the way a device launcher would and records what the first settled screen
 * shows. It follows every activity the launched one starts, until it reaches one that starts
 * nothing more. It then draws that activity's window into a PNG and prints the texts that are
 * visible.
 */
package ru.elnoro.asusr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's start (scripts/start.sh): Robolectric as the host launches the manifest's launcher activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Recursive. After setup, each activity gets ten seconds of virtual time (100 × 100 ms) and
     * two seconds of real time (100 × 20 ms) to start another activity. Screens that forward on
     * their own are therefore passed through to the activity that stays.
     */
    private fun launch(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // nextStartedActivity consumes the intent, so each forward is followed exactly once.
        return shadowOf(activity).nextStartedActivity?.let { launch(it) } ?: activity
    }

    /**
     * Hidden subtrees drop out through isShown. An empty TextView falls back to its hint, so empty
     * input fields still show their label. Blank strings are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf((view.text.ifEmpty { view.hint ?: "" }).toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val decorView = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out by setup.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        // The path is relative to the test process's working directory, and the target directory
        // must already exist for the stream to open.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} (target/start.png):")
        texts(decorView).forEach { println("  $it") }
    }
}
