/*
 * Robolectric tests of the bookshelf, the update service and the boot receiver, each run against
 * the server that TestBackend.start brings up. Tests log in through TestBackend or stay logged
 * out, act on the screen or the service, then poll with waitFor for the expected state. Service
 * controllers from startUpdates are kept so that tearDown can destroy them and reset the static
 * isRunning flag shared with the service.
 */
package com.example.myapplication

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.receiver.BootCompletedReceiver
import com.example.myapplication.service.ComicUpdateSSEService
import j2.LocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestBackend.start() }

    private val services = mutableListOf<ServiceController<ComicUpdateSSEService>>()

    private fun startUpdates() = Robolectric.buildService(ComicUpdateSSEService::class.java, Intent().setAction("action_start"))
        .create().startCommand(0, 1).also { services += it }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        ComicUpdateSSEService.isRunning.set(false)
    }

    @Test fun listsFavouritesWithCountsAndRemovesOne() {
        TestBackend.login()
        val activity = Robolectric.buildActivity(BookshelfActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.bookshelf_recycler_view)
        // Forces a 1080x1920 layout before each lookup so the first row has a view holder. It is
        // recomputed on every call because the rows change after loads and removals.
        val first = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(0)?.itemView
        }
        TestBackend.waitFor { first()?.findViewById<TextView>(R.id.book_update_count)?.text.toString() == "更新2" }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("斗破星河", first()!!.findViewById<TextView>(R.id.book_title).text.toString())
        val remove = {
            first()!!.performLongClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        // With the server stopped the removal request fails. The list must stay visible with all
        // three favourites, and a toast starting with 移除失败 must appear.
        ApiServer.stop()
        remove()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("移除失败") == true }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(3, list.adapter!!.itemCount)

        // After the server restarts, the same long press and confirm removes the first favourite,
        // leaving 2 rows.
        TestBackend.start()
        remove()
        TestBackend.waitFor { (list.adapter?.itemCount ?: 0) == 2 }
    }

    @Test fun loggedOutShowsOnlyTheLoginButton() {
        val activity = Robolectric.buildActivity(BookshelfActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_login_bookshelf).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bookshelf_recycler_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_state_title).visibility)
    }

    @Test fun updateEventPostsNotificationAndZeroCountClearsBadge() {
        TestBackend.login("1002", "tok-1002")
        val prefs = LocalStore.getInstance(app).prefs
        // A stale badge of 5 is stored first, so the wait below only passes once the service
        // writes user 1002's count of 0.
        prefs.edit().putInt("badge_count", 5).commit()
        startUpdates()
        TestBackend.waitFor { prefs.getInt("badge_count", -1) == 0 }

        TestBackend.login()
        // The flag is cleared by hand and the test pauses before starting again as the default
        // user, whose badge count is expected to be 2.
        ComicUpdateSSEService.isRunning.set(false)
        Thread.sleep(700)
        startUpdates()
        TestBackend.waitFor { prefs.getInt("badge_count", -1) == 2 }
        // A new chapter for comic 105 on the server must reach the open stream. It should produce
        // notification 1001, whose text starts with that comic's title, and raise the badge from 2
        // to 3.
        ApiServer.addChapter("105", "第7话")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        TestBackend.waitFor { nm.getNotification(1001) != null }
        val text = shadowOf(nm.getNotification(1001)).contentText.toString()
        assertTrue(text, text.startsWith("侦探少女"))
        assertEquals(3, prefs.getInt("badge_count", -1))
    }

    @Test fun aRefusedOrEndedStreamLetsTheNextStartConnectAgain() {
        TestBackend.login()
        ApiServer.stop()
        startUpdates()
        // A refused connection, and later a server stopped mid-stream, must each leave isRunning
        // false so that the next start can connect.
        TestBackend.waitFor { !ComicUpdateSSEService.isRunning.get() }

        TestBackend.start()
        startUpdates()
        TestBackend.waitFor { LocalStore.getInstance(app).prefs.getInt("badge_count", -1) == 2 }
        ApiServer.stop()
        TestBackend.waitFor { !ComicUpdateSSEService.isRunning.get() }
    }

    @Test fun bootStartsTheServiceOnlyWhenLoggedIn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootCompletedReceiver().onReceive(app, boot)
        // When logged out the receiver starts nothing; after login the next started service is
        // ComicUpdateSSEService.
        assertNull(shadowOf(app).nextStartedService)
        TestBackend.login()
        BootCompletedReceiver().onReceive(app, boot)
        assertEquals(ComicUpdateSSEService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
