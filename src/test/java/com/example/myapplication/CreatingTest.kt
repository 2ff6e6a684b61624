/*
 * Tests the creator screens: the user's works list, publishing a new comic, adding a chapter,
 * author verification and the app update download. Each test starts the in-process backend and
 * logs in as user 1003 in setUp, opens an activity through Robolectric with string extras, and
 * simulates clicks and activity results. It then waits through TestBackend for asynchronous loads
 * before asserting on views, toasts, started intents or the data the server holds. Picker screens
 * are driven by building them from the intent the owner started and passing their result back with
 * receiveResult, so the owner handles the choice as it would on a device.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import java.io.ByteArrayInputStream
import java.io.File
import network.ApiRequestFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import ui.MyWorksAdapter

/** My works, a new comic, chapters, author verification and the app update against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class CreatingTest {
    /**
     * A getter rather than a stored value, so every access reads the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test. The backend is started before the login call, and tests that need
     * another user call login again before they open their activity.
     */
    @Before fun setUp() {
        TestBackend.start()
        TestBackend.login("1003", "tok-1003")
    }

    /**
     * Each pair becomes a string extra on the launching intent. setup() runs create, start and
     * resume, so the returned activity's views are already inflated.
     */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Reads the adapter's own list instead of the rows on screen; the cast fails if the
     * RecyclerView holds any other adapter or none.
     */
    private fun works(a: PublishComicActivity) = (a.findViewById<RecyclerView>(R.id.rv_my_works).adapter as MyWorksAdapter).works

    /** A picked image (a content URI: decoding a file URI needs java.io opened to Robolectric). */
    private fun image(name: String): Uri = Uri.parse("content://test.images/$name").also {
        // The registered stream holds the name's bytes, so each URI serves its own content without
        // a file on disk.
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(name.toByteArray()))
    }

    /** Clicks [row] of [owner], picks item [index] in the list screen it opens and hands the choice back. */
    private fun choose(owner: Activity, row: Int, cls: Class<out Activity>, index: Int) {
        // The row click must start the picker for a result, or the next line finds no request and
        // throws.
        owner.findViewById<View>(row).performClick()
        // nextStartedActivityForResult removes the request from the owner's record, and the same
        // intent is used again when the result is delivered.
        val request = shadowOf(owner).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(cls, request).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv_items)
        // The list gets its adapter only after the backend's items arrive, so picking before that
        // would click an empty list.
        TestBackend.waitFor { list.adapter != null }
        // Clicks position index with no row view and an id of 0.
        list.performItemClick(null, index, 0)
        // The picker has to finish itself after a pick; its result code and intent are read only
        // after that.
        assertTrue(picker.isFinishing)
        // Passes the picker's result back under the original request intent, so the owner's
        // onActivityResult gets the matching request code.
        shadowOf(owner).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test fun myWorksListsTheSeedUsersWorks() {
        val a = start(PublishComicActivity::class.java)
        // Waits for the adapter list to fill, then checks both seed titles and their order.
        TestBackend.waitFor { works(a).isNotEmpty() }
        assertEquals(listOf("星际骑士", "小镇怪谈"), works(a).map { it.optString("title") })

        // User 1002 has no works, so the empty-state layout is expected instead of a list.
        TestBackend.login("1002", "tok-1002")
        val none = start(PublishComicActivity::class.java)
        TestBackend.waitFor { none.findViewById<View>(R.id.ll_no_works).visibility == View.VISIBLE }
    }

    @Test fun newComicWithCategoryTagAndCoverIsPublishedAndListed() {
        val a = start(PublishNewComicActivity::class.java)
        // Category position 1 and tag position 2; the two assertions below tie these positions to
        // the seeded names.
        choose(a, R.id.ll_category_selection, CategorySelectionActivity::class.java, 1)
        choose(a, R.id.ll_tag_selection, TagSelectionActivity::class.java, 2)
        assertEquals("日漫", a.findViewById<TextView>(R.id.tv_selected_category).text.toString())
        assertEquals("搞笑", a.findViewById<TextView>(R.id.tv_selected_tag).text.toString())
        // Granted before the click, because the next line expects the click to have started an
        // activity for a result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.findViewById<View>(R.id.iv_cover_image).performClick()
        // Returns a picked content URI as the picker's result, which the screen takes as the
        // cover.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image("cover.png")))
        a.findViewById<EditText>(R.id.et_comic_name).setText("新作漫画")
        a.findViewById<View>(R.id.btn_publish).performClick()
        // Publishing finishes this screen and opens the works list, which the next assertion
        // checks.
        TestBackend.waitFor { a.isFinishing }
        assertEquals(PublishComicActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        val mine = start(PublishComicActivity::class.java)
        // Three means the user's two seed works plus the new one; last() relies on the new work
        // being appended at the end.
        TestBackend.waitFor { works(mine).size == 3 }
        val work = works(mine).last()
        assertEquals("新作漫画", work.optString("title"))
        assertEquals("日漫", work.optString("category"))
        assertEquals("搞笑", work.getJSONArray("tags").getString(0))
        // A path containing /img/up_ shows that the cover was uploaded and the stored URL points
        // to it.
        assertTrue(work.optString("cover").contains("/img/up_"))
    }

    @Test fun emptyNameIsRefused() {
        val a = start(PublishNewComicActivity::class.java)
        // No name has been typed, so the click should stop at the toast and no request is sent.
        a.findViewById<View>(R.id.btn_publish).performClick()
        assertEquals("请输入漫画名称", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test fun chapterWithTwoImagesIsAddedAndShownInChapterManagement() {
        // The chapter is added to seed comic 110; the extras carry its id and name.
        val a = start(AddChapterActivity::class.java, "comicId" to "110", "comicName" to "星际骑士")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        a.findViewById<View>(R.id.ll_image_selection).performClick()
        // Two URIs in one ClipData, the shape of a multi-select result; the label is left empty.
        val pages = ClipData.newRawUri("", image("p1.png")).apply { addItem(ClipData.Item(image("p2.png"))) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = pages })
        // One preview view is expected for each picked image.
        assertEquals(2, a.findViewById<LinearLayout>(R.id.ll_image_previews).childCount)
        a.findViewById<EditText>(R.id.et_chapter_name).setText("第99话 新篇")
        a.findViewById<View>(R.id.btn_submit).performClick()
        TestBackend.waitFor { a.isFinishing }
        // Checks the server's data directly: the last chapter of comic 110 has both pages. The !!
        // fails the test if the comic is missing.
        assertEquals(2, ApiServer.db.comic("110")!!.chs.last().pages.size)

        val m = start(ChapterManagementActivity::class.java, "comicId" to "110", "comicName" to "星际骑士")
        val list = m.findViewById<ListView>(R.id.lv_chapters)
        TestBackend.waitFor { list.adapter != null }
        // The new chapter is expected as the last item of the management list.
        assertEquals("第99话 新篇", list.adapter.getItem(list.adapter.count - 1))
    }

    @Test fun pendingVerificationShowsNoForm() {
        // User 1002's verification is pending, so the status text is shown and the form stays
        // hidden.
        TestBackend.login("1002", "tok-1002")
        val a = start(CertifiedAuthorActivity::class.java)
        val status = a.findViewById<TextView>(R.id.tv_auth_status)
        TestBackend.waitFor { status.visibility == View.VISIBLE }
        assertEquals("认证审核中，请耐心等待", status.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.form_layout).visibility)
    }

    @Test fun updateScreenDownloadsAndAsksToInstall() {
        // Built directly with a version and a download URL under the backend's base address, as
        // the update check would pass them.
        val a = Robolectric.buildActivity(AppUpdateActivity::class.java, Intent(app, AppUpdateActivity::class.java)
            .putExtra("version", "1.1.0").putExtra("download_url", "${ApiRequestFactory.BASE}/download/app.apk")).setup().get()
        a.findViewById<View>(R.id.btn_update).performClick()
        // The click sets the downloading flag before the download completes.
        assertTrue(a.downloading)
        // peek leaves the started intent in place; the next line then takes it.
        TestBackend.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // After the download completes, progress reads 100 and the flag is cleared.
        assertEquals(100, a.progressBar.progress)
        assertFalse(a.downloading)
        // The cached file must be exactly as long as the app bytes the server holds, so a partial
        // download fails.
        assertEquals(ApiServer.db.app.size.toLong(), File(a.cacheDir, "update.apk").length())
    }
}
