/*
 * Shows a three-column grid of comic rankings, with one tab for each RankingType, and loads the
 * matching list from the network whenever the selected tab changes. Every load goes through
 * loadRanking. It shows the spinner, hides the list and the error view, and then queues an
 * asynchronous OkHttp call through comicApiService.client. Results come back through showResults
 * or showError, which switch to the UI thread before touching views. currentTab is shared by the
 * tab listeners, selectTab and the retry button, so a retry always reloads the tab that is
 * highlighted.
 */
package com.example.myapplication

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicApiService
import h2.ComicResponseCallback
import com.bd.tool.R
import okhttp3.Request
import ui.ActivityCallback
import ui.RankingType
import network.ApiRequestFactory

class RankingActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any request is made. Its client sends every ranking request, so
     * it must be set before loadRanking is first called.
     */
    lateinit var comicApiService: ComicApiService

    // UI组件
    lateinit var backImageView: ImageView
    lateinit var totalTab: TextView
    lateinit var dailyTab: TextView
    lateinit var weeklyTab: TextView
    lateinit var completedTab: TextView
    lateinit var serialTab: TextView
    lateinit var favoritesTab: TextView
    lateinit var monthlyTicketTab: TextView
    lateinit var loadingProgress: ProgressBar
    lateinit var comicRecyclerView: RecyclerView
    lateinit var errorLayout: View
    lateinit var retryButton: View

    // 数据
    val items = mutableListOf<Any>()

    // 当前选中的标签
    var currentTab = RankingType.TOTAL

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_ranking)
        comicApiService = ComicApiService()

        // 初始化视图
        backImageView = findViewById(R.id.iv_back)
        totalTab = findViewById(R.id.tab_total)
        dailyTab = findViewById(R.id.tab_daily)
        weeklyTab = findViewById(R.id.tab_weekly)
        completedTab = findViewById(R.id.tab_completed)
        serialTab = findViewById(R.id.tab_serial)
        favoritesTab = findViewById(R.id.tab_favorites)
        monthlyTicketTab = findViewById(R.id.tab_monthly_ticket)
        loadingProgress = findViewById(R.id.loading_progress)
        comicRecyclerView = findViewById(R.id.comic_recycler_view)
        errorLayout = findViewById(R.id.error_layout)
        retryButton = findViewById(R.id.retry_button)

        // 设置RecyclerView
        comicRecyclerView.layoutManager = GridLayoutManager(this, 3)
        val spacing = 5
        val topSpacing = 20 // 上方间距
        comicRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildAdapterPosition(view)
                // Each cell gets 5 px on the left and on the right. Two neighbouring cells are
                // therefore 10 px apart, while the outer columns sit 5 px from the edge of the
                // list.
                outRect.left = spacing
                outRect.right = spacing

                // 第一行与其他行使用相同的上方间距
                if (position < 3) {
                    outRect.top = topSpacing
                } else {
                    outRect.top = topSpacing
                }

                outRect.bottom = 0 // 不添加底部间距
            }
        })
        // 设置点击事件
        backImageView.setOnClickListener { finish() }
        // Every tab goes through selectTab, so highlighting and loading for all seven tabs are
        // handled in one place.
        totalTab.setOnClickListener {
            selectTab(RankingType.TOTAL)
        }
        dailyTab.setOnClickListener {
            selectTab(RankingType.DAILY)
        }
        weeklyTab.setOnClickListener {
            selectTab(RankingType.WEEKLY)
        }
        completedTab.setOnClickListener {
            selectTab(RankingType.COMPLETED)
        }
        serialTab.setOnClickListener {
            selectTab(RankingType.SERIAL)
        }
        favoritesTab.setOnClickListener {
            selectTab(RankingType.FAVORITES)
        }
        monthlyTicketTab.setOnClickListener {
            selectTab(RankingType.MONTHLY_TICKET)
        }
        // Calls loadRanking directly rather than selectTab. selectTab returns early when the type
        // equals currentTab, so it would never fetch the same tab again.
        retryButton.setOnClickListener {
            loadRanking(currentTab)
        }

        // 加载总榜数据
        loadRanking(currentTab)
    }

    /**
     * Returns without doing anything when the tapped type is already current, for example when the
     * total tab is tapped right after launch. Otherwise it stores the new type first, so a later
     * retry reloads this same tab.
     */
    fun selectTab(type: RankingType) {
        if (currentTab == type) return
        currentTab = type

        // 重置所有标签样式
        listOf(
            totalTab,
            dailyTab,
            weeklyTab,
            completedTab,
            serialTab,
            favoritesTab,
            monthlyTicketTab
        ).forEach { tab ->
            tab.background = getDrawable(R.drawable.shape_option_item)
            tab.setTextColor(getColor(android.R.color.darker_gray))
        }

        // Before this step every tab has been reset to grey text with the same background
        // drawable. Only the text colour set here marks the selected tab, and it follows
        // currentTab, which now equals type.
        when (currentTab) {
            RankingType.TOTAL -> {
                totalTab.background = getDrawable(R.drawable.shape_option_item)
                totalTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.DAILY -> {
                dailyTab.background = getDrawable(R.drawable.shape_option_item)
                dailyTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.WEEKLY -> {
                weeklyTab.background = getDrawable(R.drawable.shape_option_item)
                weeklyTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.COMPLETED -> {
                completedTab.background = getDrawable(R.drawable.shape_option_item)
                completedTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.SERIAL -> {
                serialTab.background = getDrawable(R.drawable.shape_option_item)
                serialTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.FAVORITES -> {
                favoritesTab.background = getDrawable(R.drawable.shape_option_item)
                favoritesTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }

            RankingType.MONTHLY_TICKET -> {
                monthlyTicketTab.background = getDrawable(R.drawable.shape_option_item)
                monthlyTicketTab.setTextColor(getColor(android.R.color.holo_blue_light))
            }
        }

        // 加载对应排行榜数据
        loadRanking(type)
    }

    /**
     * Shows only the spinner, starts an asynchronous request and returns at once. The branches
     * differ only in the endpoint name and in the integers handed to ActivityCallback and
     * ComicResponseCallback, so a new ranking type needs a new branch here as well as a new tab.
     */
    fun loadRanking(type: RankingType) {
        loadingProgress.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
        errorLayout.visibility = View.GONE

        when (type) {
            RankingType.TOTAL -> {
                val onSuccess = ActivityCallback(this, 0)
                val onError = ActivityCallback(this, 10)
                // Every branch asks for page 1 with size 20, and no later page is requested
                // anywhere in this class.
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_daily", mapOf("page" to "1", "size" to "20"))
                ).build()
                // enqueue runs the call on OkHttp's dispatcher threads, not the main thread. That
                // is why the result handlers below post their view changes with runOnUiThread.
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 21))
            }
            RankingType.DAILY -> {
                val onSuccess = ActivityCallback(this, 11)
                val onError = ActivityCallback(this, 12)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_daily_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 13))
            }
            RankingType.WEEKLY -> {
                val onSuccess = ActivityCallback(this, 13)
                val onError = ActivityCallback(this, 14)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_weekly_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 23))
            }
            RankingType.COMPLETED -> {
                val onSuccess = ActivityCallback(this, 1)
                val onError = ActivityCallback(this, 2)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_completed_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 12))
            }
            RankingType.SERIAL -> {
                val onSuccess = ActivityCallback(this, 3)
                val onError = ActivityCallback(this, 4)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_serial_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 19))
            }
            RankingType.FAVORITES -> {
                val onSuccess = ActivityCallback(this, 5)
                val onError = ActivityCallback(this, 7)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_favorites_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 15))
            }
            RankingType.MONTHLY_TICKET -> {
                val onSuccess = ActivityCallback(this, 8)
                val onError = ActivityCallback(this, 9)
                val request: Request = Request.Builder().url(
                    ApiRequestFactory.build(4, "comic_monthly_ticket_ranking", mapOf("page" to "1", "size" to "20"))
                ).build()
                comicApiService.client.newCall(request)
                    .enqueue(ComicResponseCallback(onError, comicApiService, onSuccess, 17))
            }
        }
    }

    /**
     * Posts its work to the UI thread, so it can be called from a network callback thread. An
     * empty list shows the error layout instead of an empty grid. Any other list gets a new
     * ItemAdapter, with ComicClickListener as its click listener, which replaces the previous
     * adapter.
     */
    fun showResults(list: List<Any>) {
        runOnUiThread {
            loadingProgress.visibility = View.GONE

            if (list.isEmpty()) {
                showErrorLayout()
                return@runOnUiThread
            }

            val adapter = ItemAdapter(list, ComicClickListener(this@RankingActivity))
            comicRecyclerView.adapter = adapter
            comicRecyclerView.visibility = View.VISIBLE
            errorLayout.visibility = View.GONE
        }
    }

    /**
     * Ends loading on the UI thread and shows the error layout. From there the retry button
     * reloads currentTab.
     */
    fun showError(error: Exception) {
        runOnUiThread {
            loadingProgress.visibility = View.GONE
            showErrorLayout()
        }
    }

    /**
     * Changes views without switching threads, so callers must already be on the UI thread. Both
     * callers here run it inside runOnUiThread.
     */
    fun showErrorLayout() {
        errorLayout.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
    }
}
