/*
 * Robolectric tests of the circle screens against the server TestBackend.start brings up before
 * each test. Helpers do the shared steps: page taps a category tab and waits for that tab's list
 * to reach a row count, detail opens a fixed post and waits for its two comments, row forces a
 * layout so view holders exist, and send types and publishes a comment. The tests cover paging,
 * refresh during paging, replies, related works and publishing.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bd.tool.R
import com.example.myapplication.module.SearchComicActivity
import model.CirclePost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The circle against the backend stand-in: category pages, a post's comments and replies, publishing. */
@RunWith(RobolectricTestRunner::class)
class CircleTest {
    @Before fun setUp() { TestBackend.start() }

    /** The posts list of category tab [tab] (tapped), once it shows [count] rows. */
    private fun page(a: CircleActivity, tab: Int, count: Int): RecyclerView {
        val strip = a.findViewById<LinearLayout>(R.id.category_container)
        // The strip is expected to hold 4 tabs. Index 0 is the all-posts tab, so tab numbers 1-3
        // match the category_id arguments searched for below.
        TestBackend.waitFor { strip.childCount == 4 }
        strip.getChildAt(tab).performClick()
        var list: RecyclerView? = null
        TestBackend.waitFor {
            // Each category page is a fragment with a category_id argument. The list is looked up
            // again on every poll because the fragment may only exist after the tap.
            list = a.supportFragmentManager.fragments.firstOrNull { it.arguments?.getString("category_id") == "$tab" }
                ?.view?.findViewById(R.id.posts_recycler_view)
            list?.adapter?.itemCount == count
        }
        return list!!
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test fun categoryPageListsItsPostsAndPagesOn() {
        val a = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        // A full page is 20 posts plus a loading row. Reaching row 20 loads the next page, which
        // brings the count to 22.
        val list = page(a, 1, 21) // 20 posts and the loading row
        list.scrollToPosition(20)
        TestBackend.waitFor { list.adapter!!.itemCount == 22 }
        list.scrollToPosition(0)
        assertEquals("斗破星河最新一话太燃了！", text(row(list, 0), R.id.post_content))
    }

    @Test fun refreshWhileTheNextPageLoadsKeepsBothPages() {
        val a = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        val list = page(a, 1, 21)
        list.scrollToPosition(20)
        // Laying out row 20 is what asks for the next page, so the refresh below fires while that
        // request is still in flight.
        row(list, 20) // laid out at the end: the next page is asked for
        val swipe = list.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A count of 22 means the refreshed first page and the pending second page were both kept.
        TestBackend.waitFor { list.adapter!!.itemCount == 22 }
    }

    private fun detail(): Pair<CirclePostDetailActivity, RecyclerView> {
        // Its id and content match the first post of category 1, and its comments are loaded from
        // the server.
        val post = CirclePost(id = "1", userId = "1001", username = "小明", time = "2024-06-10 21:30:00", content = "斗破星河最新一话太燃了！")
        val a = Robolectric.buildActivity(CirclePostDetailActivity::class.java,
            Intent().putExtra("extra_post", post)).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.comments_recycler_view)
        TestBackend.waitFor { list.adapter?.itemCount == 2 }
        return a to list
    }

    private fun row(list: RecyclerView, pos: Int): View {
        // Forces a 1080x1920 layout so the row at pos has a view holder; the !! fails if that row
        // is still off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun send(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.comment_input).setText(text)
        a.findViewById<View>(R.id.publish_button).performClick()
    }

    @Test fun detailShowsCommentsAndExpandsReplies() {
        val (_, list) = detail()
        val second = row(list, 1)
        assertEquals("下一话什么时候更新？", text(second, R.id.comment_content))
        second.findViewById<View>(R.id.toggle_replies_button).performClick()
        val replies = row(list, 1).findViewById<LinearLayout>(R.id.replies_container)
        assertEquals(2, replies.childCount)
        assertEquals("一般周五更新。", text(replies.getChildAt(0), R.id.reply_content))
    }

    @Test fun sentCommentIsListedWithItsRelatedWork() {
        TestBackend.login()
        val (a, list) = detail()
        a.findViewById<View>(R.id.comment_icon).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The related-work picker is started for a result with request code 1002. Its result
        // intent is then fed back by hand as the user's choice.
        assertEquals(1002, request.requestCode)
        val search = Robolectric.buildActivity(SearchComicActivity::class.java, request.intent).setup().get()
        search.findViewById<EditText>(R.id.search_edit_text).apply { setText("侦探") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.search_recycler_view)
        TestBackend.waitFor { results.adapter?.itemCount == 1 }
        row(results, 0).performClick()
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals("侦探少女", text(a.window.decorView, R.id.related_work_title))
        send(a, "新的评论")
        TestBackend.waitFor { list.adapter?.itemCount == 3 }
        assertEquals("新的评论", text(row(list, 2), R.id.comment_content))
        // The related work's name may show later than the comment text, so it is waited for
        // separately.
        TestBackend.waitFor { text(row(list, 2), R.id.related_comic_name) == "侦探少女" }
    }

    @Test fun replyNamesItsTarget() {
        TestBackend.login()
        val (a, list) = detail()
        row(list, 0).findViewById<View>(R.id.reply_button_layout).performClick()
        assertEquals("回复 画师小林：", text(a.window.decorView, R.id.reply_target_username))
        send(a, "我也想知道")
        // One reply to the first comment makes its toggle read 展开1 条回复.
        TestBackend.waitFor { text(row(list, 0), R.id.toggle_replies_button) == "展开1 条回复" }
    }

    @Test fun emptyCommentIsRefused() {
        TestBackend.login()
        val (a, list) = detail()
        send(a, "  ")
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        // A whitespace-only comment is refused with a toast, and the list keeps its 2 comments.
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test fun publishedPostAppearsInItsCategory() {
        TestBackend.login()
        val circle = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        page(circle, 3, 1)
        circle.findViewById<View>(R.id.btn_publish).performClick()
        val started = shadowOf(circle).nextStartedActivity
        // Tab 3 is 同人创作, and the publish button passes it on as category_name. Before publishing
        // the tab shows 1 post.
        assertEquals("同人创作", started.getStringExtra("category_name"))
        val p = Robolectric.buildActivity(PublishPostActivity::class.java, started).setup().get()
        p.findViewById<View>(R.id.btn_confirm_publish).performClick()
        // Publishing with no text is refused first, with a toast.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        p.findViewById<EditText>(R.id.et_content).setText("我的新帖子")
        p.findViewById<View>(R.id.btn_add_related).performClick()
        shadowOf(p).receiveResult(shadowOf(p).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("comic_id", "105").putExtra("comic_name", "侦探少女"))
        p.findViewById<View>(R.id.btn_confirm_publish).performClick()
        TestBackend.waitFor { p.isFinishing }
        // A new circle screen loads tab 3 fresh. It now has 2 posts, with the new post first
        // together with its related comic.
        val list = page(Robolectric.buildActivity(CircleActivity::class.java).setup().get(), 3, 2)
        assertEquals("我的新帖子", text(row(list, 0), R.id.post_content))
        assertEquals("侦探少女", text(row(list, 0), R.id.comic_name))
    }
}
