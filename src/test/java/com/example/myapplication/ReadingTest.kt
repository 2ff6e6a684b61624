/*
 * Tests the chapter reader, its saved reading records and the reading history against the
 * in-process backend. The reader is opened on comic 101 with a chapter id. Tests then wait until
 * its pages and chapter list are loaded and lay the image list out by hand at 1080×1920 so that
 * the visible position and page label update. Records are checked in the shared preferences from
 * LocalStore and in the server's data, and ad and night-mode state in the same preferences.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.squareup.picasso.PicassoProvider
import j2.LocalStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer

/** The reader, its records and the reading history against the in-process backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080×1920 phone, as layout() assumes
class ReadingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences the reader writes, so tests can check and clear saved state
     * directly.
     */
    private val prefs get() = LocalStore.getInstance(app).prefs

    @Before fun setUp() { TestBackend.start() }

    /**
     * Comic 101 with a fixed chapter name; only the chapter id varies between tests.
     */
    private fun reader(chapterId: String): ActivityController<ChapterReadActivity> =
        Robolectric.buildActivity(ChapterReadActivity::class.java, Intent(app, ChapterReadActivity::class.java)
            .putExtra("comic_id", "101").putExtra("chapter_id", chapterId).putExtra("chapter_name", "第1话")).setup()

    /** Opens a chapter and waits for its pages and the chapter list. */
    private fun open(chapterId: String) = reader(chapterId).also { c ->
        TestBackend.waitFor { c.get().images.size >= 4 && c.get().currentChapterIndex >= 0 }
    }

    /** Lays the list out on a 1080×1920 screen, as a frame would, at [position] if given. */
    private fun layout(a: ChapterReadActivity, position: Int = -1): RecyclerView = a.imagesRecyclerView.apply {
        // The scroll is requested before measure and layout so that the layout pass places the
        // list at that position.
        if (position >= 0) scrollToPosition(position)
        // Sizes match the screen set by the class's qualifiers, so the list lays out as it would
        // on that phone.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun pageText(a: ChapterReadActivity) = a.pageNumberText.text.toString()

    @Test fun showsPagesAndPageNumber() {
        val a = open("10101").get()
        assertTrue(a.images[0], a.images[0].endsWith("/img/page_10101_1.png"))
        assertTrue(pageText(a), pageText(a).startsWith("1/"))
        // Position 0 is far from the last 5 pages, so the reader still holds only chapter 10101.
        assertEquals("10101", a.chapterId) // the next chapter waits until the last 5 pages
        layout(a, 2)
        // Pages are shown from 1, so position 2 reads 3/.
        assertTrue(pageText(a), pageText(a).startsWith("3/"))
    }

    @Test fun switchingTheReadingDirectionKeepsThePage() {
        val a = open("10101").get()
        layout(a, 2)
        a.findViewById<View>(R.id.btn_settings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val manager = layout(a).layoutManager as LinearLayoutManager
        assertEquals(LinearLayoutManager.HORIZONTAL, manager.orientation)
        // After the switch, the first visible item is still position 2.
        assertEquals(2, manager.findFirstVisibleItemPosition())
    }

    @Test fun scrollingToTheEndLoadsTheNextChapter() {
        val a = open("10101").get()
        val n = a.images.size
        // Laying out at the last page should append the next chapter's pages, so the image count
        // grows.
        layout(a, n - 1)
        TestBackend.waitFor { a.images.size > n }
        assertTrue(a.images.any { it.endsWith("/img/page_10102_1.png") })
        // The title follows the chapter now current, not the one that was opened.
        assertEquals(a.chapters[a.currentChapterIndex].name, a.titleTextView.text.toString())
    }

    @Test fun recordIsSavedSentAndRestored() {
        // Logs in the default user, whose id the server record below must carry.
        TestBackend.login()
        val c = open("10101")
        layout(c.get(), 1)
        // Destroying the reader saves the record: position 1 is stored as page 2 and is also sent
        // to the server.
        c.pause().stop().destroy()
        assertEquals(2, JSONObject(prefs.getString("reading_record_101_10101", "{}")!!).optInt("currentPage"))
        TestBackend.waitFor { ApiServer.db.records.any { it.user == "1001" && it.chapter == "10101" && it.page == 2 } }

        // With the local record removed, the next open can only restore page 2 from the server.
        prefs.edit().remove("reading_record_101_10101").commit()
        reopensAtPage2().pause().stop().destroy() // from the server's record
        reopensAtPage2() // from the local one
    }

    /**
     * The layout is repeated inside the wait because the page label updates on layout, and the
     * restore may land after the first one.
     */
    private fun reopensAtPage2() = reader("10101").also { c -> TestBackend.waitFor { layout(c.get()); pageText(c.get()).startsWith("2/") } }

    @Test fun nightModePersists() {
        val a = reader("10101").get()
        a.btnNightMode.performClick()
        // The flag is stored as the string true, and a new reader reads it back.
        assertEquals("true", prefs.getString("is_night_mode", null))
        val b = reader("10101").get()
        assertTrue(b.isNightMode)
        assertEquals("日间", b.nightModeText.text.toString())
        // Walks up from the title through its parents to the first one with a plain colour
        // background, which is what sits behind the title.
        val behindTitle = generateSequence(b.titleTextView as View) { it.parent as? View }.firstNotNullOf { it.background as? ColorDrawable }
        assertEquals(Color.WHITE to Color.BLACK, b.titleTextView.currentTextColor to behindTitle.color)
    }

    @Test fun unknownChapterShowsTheError() {
        val a = reader("999999").get()
        TestBackend.waitFor { a.errorTextView.visibility == View.VISIBLE }
        assertTrue(a.errorTextView.text.contains("章节不存在"))
    }

    @Test fun watchingTheAdsMakesTodayAdFree() {
        val a = reader("10101").get()
        repeat(3) {
            TestBackend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_all_day_ad_free).performClick()
            // The day's view counter is a string; after the first, second and third click it must
            // read 1, 2 and 3.
            TestBackend.waitFor { prefs.getString("pref_key_rewarded_ad_views_${ChapterReadActivity.today()}", "0") == "${it + 1}" }
        }
        // Three views mark today as ad-free and leave no unlock dialog.
        assertEquals(ChapterReadActivity.today(), prefs.getString(a.PREF_KEY_AD_FREE_DATE, null))
        assertTrue(a.unlockDialog == null)
    }

    @Test fun historyListsWhatWasRead() {
        TestBackend.login()
        // Registers Picasso's provider, which gives Picasso its context, so rows with cover images
        // can load.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.bd.tool.com.squareup.picasso")
        val h = Robolectric.buildActivity(ReadingHistoryActivity::class.java).setup().get()
        val list = h.rvReadingHistory
        TestBackend.waitFor { (list.adapter?.itemCount ?: 0) == 1 }
        val root = h.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // 1920 / 10 is 192 pixels, so the list's container must begin in the top tenth of the
        // screen.
        assertTrue("the list starts right under its title", (list.parent as View).top < 1920 / 10)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("斗破星河", row.findViewById<TextView>(R.id.tv_comic_name).text.toString())
        // The seed record gives 50% for this comic; the click opens the reader at chapter 10102.
        assertEquals("50%", row.findViewById<TextView>(R.id.tv_progress_percent).text.toString())
        row.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ChapterReadActivity::class.java.name, started.component?.className)
        assertEquals("10102", started.getStringExtra("chapter_id"))
    }
}
