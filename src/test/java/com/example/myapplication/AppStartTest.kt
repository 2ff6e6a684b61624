package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun launcherReachesTheHomeScreen() {
        TestBackend.start()
        val screens = StartApp.walk().map { it.javaClass }
        assertEquals(SplashActivity::class.java, screens.first())
        assertTrue(screens.toString(), screens.last() == MainActivity::class.java)
    }
}
