/*
 * Robolectric tests of the browsing screens against the server TestBackend.start brings up before
 * each test; its URL is kept in base. Each test builds an activity, acts directly on its views or
 * adapters, and uses waitUntil to poll until the asynchronous loads reach a given state. Seed ids
 * such as 101 to 114 and titles such as 斗破星河 come from that server's data.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.TestBackend.waitUntil
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.FilterTabAdapter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ui.ActivityCallback

/** Browsing against the in-process backend stand-in: categories, rankings, search, a comic's page. */
@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private lateinit var base: String

    @Before
    fun startServer() {
        base = TestBackend.start()
    }

    /**
     * Finds a view inside the row at adapter position pos. The !! throws a NullPointerException if
     * that row has not been laid out yet.
     */
    private fun <T : View> RecyclerView.row(pos: Int, id: Int): T = findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)

    @Test
    fun categoryFiltersNarrowAndScrollingAppendsTheNextPage() {
        val activity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        val adapter = list.adapter as ComicAdapter
        // The first page holds 12 comics. Scrolling to the last one and reporting an idle scroll
        // state triggers the next page, which adds 2 more for 14.
        waitUntil("page 1") { adapter.itemCount == 12 }
        list.scrollToPosition(11)
        waitUntil("the bottom") { !list.canScrollVertically(1) }
        // dispatchOnScrollStateChanged is private in RecyclerView, so reflection calls it to
        // deliver the idle state that the end of a real scroll would send.
        RecyclerView::class.java.getDeclaredMethod("dispatchOnScrollStateChanged", Int::class.java)
            .apply { isAccessible = true }.invoke(list, RecyclerView.SCROLL_STATE_IDLE)
        waitUntil("page 2 appended") { adapter.itemCount == 14 }

        val regions = activity.findViewById<RecyclerView>(R.id.region_filter_tabs).adapter as FilterTabAdapter
        waitUntil("regions") { regions.tabs.contains("日漫") }
        // Region 日漫 alone narrows the list to 3 comics. Adding status 完结 on top must leave exactly
        // comics 104 and 106, which shows that both filters apply together.
        regions.onTabSelected("日漫")
        waitUntil("region filter") { adapter.itemCount == 3 }
        (activity.findViewById<RecyclerView>(R.id.status_filter_tabs).adapter as FilterTabAdapter).onTabSelected("完结")
        waitUntil("both filters") { adapter.comics.map { it.id }.toSet() == setOf("104", "106") }
    }

    @Test
    fun aFilterTappedWhileAPageLoadsReloadsUnderIt() {
        val activity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.comic_list_recycler_view).adapter as ComicAdapter
        val status = activity.findViewById<RecyclerView>(R.id.status_filter_tabs).adapter as FilterTabAdapter
        status.onTabSelected("完结")
        // The 完结 page may arrive after the 连载 tap, and the list must still end on the 连载 set.
        status.onTabSelected("连载") // while the first tab's page is still on its way
        val serial = setOf("101", "103", "105", "107", "108", "110", "112", "113", "114")
        waitUntil("serial comics") { adapter.comics.map { it.id }.toSet() == serial }
        // The pause gives a late response for the first tab time to arrive; the second wait checks
        // that it did not replace the serial list.
        Thread.sleep(300)
        waitUntil("the list kept") { adapter.comics.map { it.id }.toSet() == serial }
    }

    @Test
    fun rankingTabShowsItsListAndAnEmptyListTheRetryView() {
        val activity = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        waitUntil("total ranking") { (activity.comicRecyclerView.adapter?.itemCount ?: 0) > 0 }
        activity.serialTab.performClick()
        waitUntil("serial ranking") { activity.comicRecyclerView.adapter?.itemCount == 9 }
        assertEquals(View.VISIBLE, activity.comicRecyclerView.visibility)

        // Calling the callback directly with id 3 and an empty list imitates an empty ranking
        // result. The screen is expected to show the retry view, and tapping retry must bring the
        // list back.
        ActivityCallback(activity, 3)(emptyList<Any>())
        waitUntil("retry view") { activity.errorLayout.visibility == View.VISIBLE }
        activity.retryButton.performClick()
        waitUntil("reloaded") { activity.comicRecyclerView.visibility == View.VISIBLE }
    }

    @Test
    fun searchFindsASeedTitleAndKeepsTheKeywordUntilDeleted() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        waitUntil("daily picks") { activity.searchResultText.text.toString() == "每日推荐" && activity.searchRecyclerView.adapter != null }
        activity.searchEditText.setText("斗破星河")
        activity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("results") { (activity.searchRecyclerView.adapter as ComicAdapter).comics.any { it.id == "101" } }
        val prefs = activity.getSharedPreferences("search_history_prefs", Context.MODE_PRIVATE)
        // The history is stored as a JSON array string in search_history_prefs. Deleting its only
        // entry leaves "[]" and hides the history list.
        assertEquals("[\"斗破星河\"]", prefs.getString("search_history", null))

        waitUntil("history row") { activity.searchHistoryRecyclerView.findViewHolderForAdapterPosition(0) != null }
        activity.searchHistoryRecyclerView.row<View>(0, R.id.delete_button).performClick()
        assertEquals("[]", prefs.getString("search_history", null))
        assertEquals(View.GONE, activity.searchHistoryRecyclerView.visibility)
    }

    @Test
    fun aKeywordGivenAtStartShowsItsResultsAlone() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("search_keyword", "斗破星河")).setup().get()
        val found = { (activity.searchRecyclerView.adapter as? ComicAdapter)?.comics?.map { it.id } == listOf("101") }
        waitUntil("results", found)
        // Waiting after the first match checks that nothing loaded later overwrites the keyword's
        // single result or shows the result title again.
        Thread.sleep(300)
        waitUntil("results kept") { found() && activity.searchResultText.visibility == View.GONE }
    }

    @Test
    fun anEmptyKeywordSearchesNothing() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Whitespace counts as empty: nothing enters the history, and a toast asks for a keyword.
        activity.searchEditText.setText("  ")
        activity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(activity.searchHistory.isEmpty())
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun comicPageListsChaptersAddsToBookshelfAndOpensTheReader() {
        TestBackend.login()
        val activity = Robolectric.buildActivity(ComicDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity::class.java).putExtra("comicId", "102")).setup().get()
        val chapters = activity.chaptersRecyclerView
        waitUntil("comic and chapters") { activity.titleText.text.toString() == "龙城少年" && chapters.adapter?.itemCount == 3 }

        activity.findViewById<View>(R.id.add_bookshelf_button).performClick()
        waitUntil("added") { ShadowToast.getTextOfLatestToast() == "已加入书架" }
        // A separate OkHttpClient reads user 1001's favourites straight from the server,
        // confirming that the add reached it and not just the toast.
        val favourites = OkHttpClient().newCall(Request.Builder()
            .url("$base/app_api/api.php?v=4&action=user_favorites&user_id=1001&user_token=tok-1001&page=0").build()).execute().body!!.string()
        assertTrue(favourites.contains("\"102\""))

        waitUntil("chapter rows") { chapters.findViewHolderForAdapterPosition(0) != null }
        // Tapping the first chapter must start ChapterReadActivity with comic_id, the chapter's
        // name and a non-empty chapter_id.
        chapters.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChapterReadActivity::class.java.name, started.component!!.className)
        assertEquals("102", started.getStringExtra("comic_id"))
        assertEquals("第1话 转学生", started.getStringExtra("chapter_name"))
        assertTrue(!started.getStringExtra("chapter_id").isNullOrEmpty())

        // The intent started by the tag tap is replayed into a real ComicListActivity, which
        // should list the 5 comics carrying that tag.
        activity.tagText.performClick()
        val list = Robolectric.buildActivity(ComicListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val tagged = list.findViewById<RecyclerView>(R.id.comic_list_recycler_view)
        waitUntil("comics of the tag") { tagged.adapter?.itemCount == 5 }
    }
}
