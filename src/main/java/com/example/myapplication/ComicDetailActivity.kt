/*
 * Shows one comic's page and reloads it whenever a new Intent arrives. load reads the id, then
 * sends two independent requests. comic_info fills the header views, and getChapters fills the
 * ChapterAdapter. The spinner stays until the chapters arrive or either request fails, and both
 * failures go to showError. Chapter taps and addToBookshelf read comicId when they run, so they
 * always use the comic of the latest load.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.example.myapplication.adapter.ChapterAdapter
import d3.ImageLoader
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.LocalStore
import network.ApiRequestFactory
import okhttp3.Request
import org.json.JSONObject

/**
 * A comic's page, for the comic named by the "comic_id" (or "comicId") extra: cover, title, author,
 * description from `comic_info`, the chapters from getChapters (a tap opens the reader), and the
 * button that adds the comic to the bookshelf.
 */
class ComicDetailActivity : AppCompatActivity() {

    lateinit var comicApiService: ComicApiService
    lateinit var coverImage: ImageView
    lateinit var titleText: TextView
    lateinit var authorText: TextView
    lateinit var descriptionText: TextView
    lateinit var tagText: TextView
    lateinit var chaptersRecyclerView: RecyclerView
    lateinit var loadingProgress: ProgressBar
    lateinit var errorText: TextView
    /**
     * Stays empty until load runs.
     */
    var comicId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_comic_detail)
        comicApiService = ComicApiService()

        coverImage = findViewById(R.id.comic_cover_image)
        titleText = findViewById(R.id.comic_title)
        authorText = findViewById(R.id.comic_author)
        descriptionText = findViewById(R.id.comic_description)
        tagText = findViewById(R.id.comic_tag)
        chaptersRecyclerView = findViewById(R.id.chapters_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorText = findViewById(R.id.error_text)
        findViewById<TextView>(R.id.page_title).text = "漫画详情"
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.add_bookshelf_button).setOnClickListener { addToBookshelf() }

        chaptersRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty, and updateChapters fills it later. The click reads comicId at
        // tap time, so after onNewIntent a tap opens a chapter of the new comic.
        chaptersRecyclerView.adapter = ChapterAdapter(emptyList(), "") { chapter ->
            startActivity(Intent(this, ChapterReadActivity::class.java).apply {
                putExtra("comic_id", comicId)
                putExtra("chapter_id", chapter.chapId)
                putExtra("chapter_name", chapter.chapName)
            })
        }
        load()
    }

    /** Bookshelf reopens an existing page with CLEAR_TOP | SINGLE_TOP: show the new comic. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before load, because load reads the id from intent; otherwise the
        // previous comic would load again.
        setIntent(intent)
        load()
    }

    fun load() {
        // The "comic_id" extra wins over "comicId". With neither, the requests go out with an
        // empty id.
        comicId = intent.getStringExtra("comic_id") ?: intent.getStringExtra("comicId") ?: ""
        loadingProgress.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        // The header request and the chapters request run in parallel, with no order between their
        // answers.
        val request = Request.Builder().url(ApiRequestFactory.build(4, "comic_info", mapOf("id" to comicId))).build()
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ text ->
            val json = JSONObject(text)
            val data = json.optJSONObject("data")
            // A reply without a data object, such as for an unknown comic, shows the server's msg
            // (or 漫画不存在) in the error text and leaves the header as it was.
            if (data == null) showError(json.optString("msg", "漫画不存在")) else {
                titleText.text = data.optString("title")
                authorText.text = data.optString("author").ifEmpty { "未知作者" }
                descriptionText.text = data.optString("description").ifEmpty { "暂无简介" }
                // The comic's first tag opens the comics of that tag.
                val tag = data.optJSONArray("tags")?.optString(0).orEmpty()
                // If the tags array is missing or empty, tag is empty, so the label is blank and a
                // tap does nothing.
                tagText.text = if (tag.isEmpty()) "" else "#$tag"
                tagText.setOnClickListener {
                    // The tag's text goes in both tag_id and tag_name for the list screen.
                    if (tag.isNotEmpty()) startActivity(Intent(this, ComicListActivity::class.java)
                        .putExtra("list_type", "by_tag").putExtra("tag_id", tag).putExtra("tag_name", tag))
                }
                ImageLoader.load(data.optString("cover")).placeholder(R.drawable.comic_cover_loading)
                    .error(R.drawable.comic_cover_loading).into(coverImage)
            }
        }, { error -> showError(error) }))
        // Only this success path hides the spinner, so a finished header alone leaves it showing
        // until the chapters arrive.
        comicApiService.getChapters(comicId = comicId, callback = { chapters ->
            loadingProgress.visibility = View.GONE
            (chaptersRecyclerView.adapter as ChapterAdapter).updateChapters(chapters)
        }) { error -> showError(error) }
    }

    fun showError(message: String) {
        loadingProgress.visibility = View.GONE
        // Both requests can call this, so a second failure replaces the first message.
        errorText.text = "加载失败: $message"
        errorText.visibility = View.VISIBLE
    }

    /** `user_favorites` with op=add; without a session the login screen opens instead. */
    fun addToBookshelf() {
        // The login check runs before any request, so a logged-out user never sends
        // user_favorites.
        val store = LocalStore.getInstance(this)
        if (!store.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, MyActivity::class.java))
            return
        }
        // The stored user id and token go with the comic id. ToastUtil then reads the reply text
        // to choose the success or the error toast.
        val params = mapOf("user_id" to store.getUserId(), "user_token" to store.getUserToken(), "id" to comicId, "op" to "add")
        val request = Request.Builder().url(ApiRequestFactory.build(4, "user_favorites", params)).build()
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback<String>({ data ->
            if (ToastUtil.isSuccessResponse(data)) ToastUtil.showSuccessToast(this, data, "已加入书架")
            else ToastUtil.showErrorToast(this, data, "加入书架失败")
        }, { error -> ToastUtil.showErrorToast(this, "加入书架失败: $error") }))
    }
}
