/*
 * Launches the app the way Android does when the launcher icon is tapped and follows each activity
 * the app starts until the home screen settles. It then saves a picture of every screen it reached
 * and prints their texts. walk builds SplashActivity with the launcher intent and advances the
 * main looper in small steps. Each started intent it finds becomes the next activity, and show
 * captures the screen being left. texts collects the visible text in a screen's view tree, and
 * show writes the bitmap as a numbered PNG.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (`mvn test -Dtest=StartApp`): with the backend replacement running, it launches the
 * manifest's launcher activity as Android does, follows every activity the app starts until the home screen
 * has loaded, and saves a picture of each screen to target/screens while printing the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test fun start() {
        TestBackend.start()
        // Screens are written to target/screens and their texts printed to standard output.
        walk(File("target/screens"), print = true)
    }

    companion object {
        /** Starts SplashActivity from the launcher and follows the started activities to MainActivity; returns the screens reached. */
        fun walk(screens: File? = null, print: Boolean = false, millis: Long = 60_000): List<Activity> {
            val app = RuntimeEnvironment.getApplication()
            // The same MAIN and LAUNCHER intent the system sends, aimed at SplashActivity.
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
            var current: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
            val reached = mutableListOf(current)
            // 0 means the three-second settle timer on the home screen has not started.
            var settledAt = 0L
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                // Runs 100 ms of main-looper work, then sleeps briefly so background threads can
                // post their results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                // Takes the next activity started by any screen, removing it from the
                // application's record.
                val next = shadowOf(app).nextStartedActivity
                if (next != null) {
                    // The screen being left is captured before the next one is built, with its
                    // number being its position in the reached list.
                    show(current, reached.size, screens, print)
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(next.component!!.className) as Class<Activity>
                    current = Robolectric.buildActivity(type, next).setup().get()
                    reached += current
                    // A new screen restarts the settle timer.
                    settledAt = 0
                } else if (current is MainActivity) {
                    // On MainActivity with nothing new started, the loop waits 3 seconds before
                    // stopping; a start during that time resets the wait.
                    if (settledAt == 0L) settledAt = System.currentTimeMillis() + 3_000
                    else if (System.currentTimeMillis() > settledAt) break
                }
            }
            // The last screen is captured too, which is the home screen unless the time limit ran
            // out first.
            show(current, reached.size, screens, print)
            return reached
        }

        private fun show(activity: Activity, index: Int, screens: File?, print: Boolean) {
            val root = activity.window.decorView
            val name = activity.javaClass.simpleName
            if (print) println("== $index $name: " + texts(root).joinToString(" | "))
            // A root of width 0 has not been laid out, so there is nothing to draw and only the
            // texts are printed.
            if (screens == null || root.width == 0) return
            screens.mkdirs()
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // Index 3 and MainActivity give 03-MainActivity.png, so the files sort in the order
            // the screens were reached.
            File(screens, "%02d-%s.png".format(index, name)).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /**
         * A view that is not shown contributes nothing, including its children; blank texts are
         * dropped.
         */
        private fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
