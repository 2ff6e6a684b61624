package com.example.myapplication

import android.os.Looper
import j2.LocalStore
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** The backend replacement, fresh from its seed data, with the app's base-URL setting pointed at it. */
object TestBackend {
    fun start(): String {
        ApiServer.stop()
        return ApiServer.start().also { System.setProperty("comic.api.base", it) }
    }

    /** Stores the session of a seed user, as a login would. */
    fun login(uid: String = "1001", token: String = "tok-1001") {
        LocalStore.getInstance(RuntimeEnvironment.getApplication()).prefs.edit()
            .putString("user_id", uid).putString("token", token).commit()
    }

    /** Runs the main looper until [done] holds, for at most [millis]. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached in $millis ms", done())
    }

    /** Like [waitFor], but moves the clock on so that layout passes run too; fails naming [what]. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }
}
