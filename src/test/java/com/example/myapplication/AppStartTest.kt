package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun launcherReachesTheHomeScreen() {
        TestBackend.start()
        val screens = StartApp.walk().map { it.javaClass }
        assertEquals(listOf(SplashActivity::class.java, TransitionActivity::class.java, MainActivity::class.java), screens)
    }
}
