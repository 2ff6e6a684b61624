/*
 * Tests the home screen and the transition screen against the in-process backend, which is started
 * before each test. Each test builds the activity, waits with waitUntil or waitFor until the
 * adapters hold the expected counts, and then asserts on adapter data, laid-out view holders and
 * started intents. One test adds comics to the server's data before the activity loads, so a tag
 * has enough comics for a second page.
 */
package com.example.myapplication

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.TestBackend.waitUntil
import com.example.myapplication.adapter.HomeAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** The home screen against the in-process backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startServer() {
        TestBackend.start()
    }

    /**
     * Takes the first child TextView of each LinearLayout tab; a tab built any other way would
     * fail the cast.
     */
    private fun tabTexts(a: MainActivity) = (0 until a.tagsContainer.childCount).map { ((a.tagsContainer.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }

    @Test
    fun homeShowsBannerBothSectionsAndTags() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 16 rows hold 6 hot and 6 recent comics, which leaves 4 other rows, among them the banner
        // at 0, the row with the hottest button at 1 and a section title at 2.
        waitUntil("home data") { a.homeAdapter.itemCount == 16 && a.tagItems.size == 6 }
        assertEquals(6, a.homeAdapter.hotComics.size)
        assertEquals(6, a.homeAdapter.recentComics.size)
        val list = a.findViewById<RecyclerView>(R.id.home_recycler_view)
        val banner = list.findViewHolderForAdapterPosition(0) as HomeAdapter.BannerViewHolder
        // The banner's pager fills separately from the home list, so it needs its own wait.
        waitUntil("banner") { banner.viewPager.adapter?.itemCount == 6 }
        assertEquals("独自升级", (banner.indicator.getChildAt(0) as TextView).text.toString())
        assertEquals("热门推荐", (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())
        // Seven tabs for six tag items. The first tab has no tag item, so tab i loads tagItems[i -
        // 1], as the paging test relies on.
        assertEquals(listOf("推荐", "热血", "恋爱", "搞笑", "冒险", "悬疑", "校园"), tabTexts(a))

        // The hottest button opens the list screen with list_type hottest.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.hottest_button).performClick()
        assertEquals("hottest", shadowOf(a).nextStartedActivity.getStringExtra("list_type"))
        a.findViewById<View>(R.id.nav_item_circle).performClick()
        assertEquals(CircleActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.drawer_update).performClick()
        // The update check is asynchronous; it starts the update screen with the server's version
        // once the response arrives.
        waitUntil("version check") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("1.1.0", shadowOf(a).nextStartedActivity.getStringExtra("version"))
    }

    @Test
    fun aComicInBothSectionsIsTwoRowsWithTheirOwnIds() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("home data") { a.homeAdapter.itemCount == 16 }
        // At least one comic is both hot and recent.
        assertTrue(a.homeAdapter.hotComics.any { hot -> a.homeAdapter.recentComics.any { it.id == hot.id } })
        // All 16 ids are distinct, so a comic that appears in both sections still gets two
        // different row ids.
        assertEquals(16, (0 until 16).map { a.homeAdapter.getItemId(it) }.toSet().size)
    }

    @Test
    fun tagPageLoadsItsNextPageAndASwipeLoadsTheNextTag() {
        // Locked on the data object while adding; each of the 10 comics is tagged "1", the tag
        // opened below.
        synchronized(ApiServer.db) {
            repeat(10) { ApiServer.db.comics.add(stubserver.Comic(id = "t4-$it", title = "热血$it", tags = listOf("1"))) }
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("tags") { a.tagItems.size == 6 }
        // Tab 1 is the first tag, whose page is tagItems[0].
        a.tagsContainer.getChildAt(1).performClick()
        val first = a.tagItems[0].adapter
        // The first page holds 12 comics.
        waitUntil("page 1") { first.itemCount == 12 }
        val pages = a.tagComicViewPager.getChildAt(0) as RecyclerView
        waitUntil("grid laid out") { pages.findViewHolderForAdapterPosition(0) != null }
        val grid = pages.findViewHolderForAdapterPosition(0)!!.itemView as RecyclerView
        // Scrolling far past the end should trigger the next page; 12 becoming 15 means page 2
        // added 3 comics.
        grid.scrollBy(0, 10000)
        waitUntil("page 2 appended") { first.itemCount == 15 }

        // A fake drag to the left by 60% of the pager's width moves to the next tag page.
        a.tagComicViewPager.apply { beginFakeDrag(); fakeDragBy(-width * 0.6f); endFakeDrag() }
        waitUntil("next tag loaded") { a.tagItems[1].adapter.itemCount > 0 }
        // After the swipe, the index counts the tab row, so it reads 2 while the tag item loaded
        // is index 1 and the tag id is "2".
        assertEquals(2, a.currentTagIndex)
        assertEquals("2", a.currentTag)
    }

    @Test
    fun transitionOpensHomeAfterItsFourLoads() {
        val t = Robolectric.buildActivity(TransitionActivity::class.java).setup().get()
        // The screen counts its four completed loads; the home screen opens only once all four are
        // done and the display time has passed.
        TestBackend.waitFor { t.completedTasks.get() == 4 }
        assertEquals(listOf(6, 6, 6, 4), listOf(t.recentComics, t.popularComics, t.latestComics, t.categoryComics).map { it.size })
        // Advances the main looper by the activity's minimum display time, after which
        // MainActivity must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t.minDisplayMillis))
        assertEquals(MainActivity::class.java.name, shadowOf(t).nextStartedActivity.component!!.className)
    }
}
