/*
 * Robolectric checks of app start. The launcher walk must end at the home screen after the splash
 * and transition screens, and an image must still load after the application is told to trim all
 * memory.
 */
package com.example.myapplication

import android.content.ComponentCallbacks2
import android.widget.ImageView
import com.squareup.picasso.Callback
import d3.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun launcherReachesTheHomeScreen() {
        TestBackend.start()
        val screens = StartApp.walk().map { it.javaClass }
        assertEquals(listOf(SplashActivity::class.java, TransitionActivity::class.java, MainActivity::class.java), screens)
    }

    @Test fun imagesStillLoadAfterTheSystemTrimsAllMemory() {
        TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        var loaded: Boolean? = null
        val cover = ImageView(app)
        ImageLoader.load(ApiServer.img("cover_after_trim")).into(cover, object : Callback {
            override fun onSuccess() { loaded = true }
            override fun onError(e: Exception) { loaded = false }
        })
        // Waits for both the callback result and a drawable on the view, so a success reported
        // without an image set still keeps the test waiting.
        TestBackend.waitUntil("the image") { loaded != null && cover.drawable != null }
        assertEquals(true, loaded)
    }
}
