/*
 * Shows a three-column grid of comics filtered by region and serialization status, loaded page by
 * page from the comic_list endpoint. onCreate binds the views, builds the two filter tab strips
 * and the grid, and starts the first load. The region tabs are refilled when loadCategories
 * answers, which also records each region name's id in regionCodes. Paging state (currentPage,
 * hasMore, isLoading, loadGeneration) is shared by loadComics, the scroll listener and
 * resetAndReload; a filter change or retry resets it, empties the adapter and loads page 1 again.
 * Response handlers run through runOnUiThread and drop answers whose captured generation is no
 * longer current.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicApiService
import api.ComicListCallback
import com.bd.tool.R
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.FilterTabAdapter
import network.ApiRequestFactory
import okhttp3.Request

class CategoryActivity : AppCompatActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var regionFilterTabs: RecyclerView
    private lateinit var statusFilterTabs: RecyclerView
    private lateinit var comicListRecyclerView: RecyclerView
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var loadMoreView: View
    private lateinit var retryButton: TextView
    private lateinit var comicAdapter: ComicAdapter
    private lateinit var regionTabAdapter: FilterTabAdapter
    private lateinit var statusTabAdapter: FilterTabAdapter
    private lateinit var comicApiService: ComicApiService
    // 地区筛选：从"全部"开始，其他值由接口动态补充
    private val regionOptions = arrayListOf("全部")
    // 连载状态：全部/连载/完结
    private val statusOptions = listOf("全部", "连载", "完结")
    /**
     * Maps a region's display name to the id sent as the category parameter. A name that came back
     * with an empty id gets no entry, so selecting it sends no category filter, the same as "全部".
     */
    private val regionCodes = mutableMapOf<String, String>()
    private var selectedRegion = "全部"
    private var selectedSerialize: String = "全部"
    /**
     * Next page to request, starting at 1. It advances only after a non-empty page arrives, so a
     * failed request leaves it unchanged and the next attempt asks for the same page again.
     */
    private var currentPage = 1
    /**
     * Set before a request is enqueued and cleared in both callbacks (or by a filter change), so
     * page loads never overlap.
     */
    private var isLoading = false
    /** Advanced by each filter change; an answer to a request made before it is dropped. */
    private var loadGeneration = 0
    private var destroyed = false
    /**
     * Turns false once a page returns fewer than PAGE_SIZE items, or none; the scroll listener
     * then stops asking for more.
     */
    private var hasMore = true

    companion object {
        /**
         * Sent as the size parameter and also used as the "full page" test: 12 items returned
         * keeps hasMore true, while 7 sets it false.
         */
        private const val PAGE_SIZE = 12
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏系统 ActionBar，只保留自定义标题布局
        supportActionBar?.hide()
        // The layout must be set before initViews looks up ids, and the next calls depend on their
        // order: initData needs the bound RecyclerViews, and loadComics needs the adapter and
        // ComicApiService that initData creates.
        setContentView(R.layout.activity_category)

        // 初始化视图
        initViews()
        // 初始化数据
        initData()
        // 设置监听器
        setListeners()
        // 加载数据
        loadComics()
    }

    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        titleTextView = findViewById(R.id.category_title)
        regionFilterTabs = findViewById(R.id.region_filter_tabs)
        statusFilterTabs = findViewById(R.id.status_filter_tabs)
        comicListRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingView = findViewById(R.id.loading_view)
        errorView = findViewById(R.id.error_view)
        emptyView = findViewById(R.id.empty_view)
        loadMoreView = findViewById(R.id.load_more_view)
        retryButton = findViewById(R.id.retry_button)

        titleTextView.text = "漫画分类"
    }

    private fun initData() {
        // 初始化地区筛选标签
        regionTabAdapter = FilterTabAdapter(regionOptions, selectedRegion) {
            // Tapping the tab that is already selected does nothing. Otherwise the highlight is
            // redrawn first, and then the list restarts from page 1 with the new region.
            if (selectedRegion != it) {
                selectedRegion = it
                regionTabAdapter.setSelectedValue(it)
                regionTabAdapter.notifyDataSetChanged()
                resetAndReload()
            }
        }
        regionFilterTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        regionFilterTabs.adapter = regionTabAdapter

        // 初始化状态筛选标签
        statusTabAdapter = FilterTabAdapter(statusOptions, selectedSerialize) {
            if (selectedSerialize != it) {
                selectedSerialize = it
                statusTabAdapter.setSelectedValue(it)
                statusTabAdapter.notifyDataSetChanged()
                resetAndReload()
            }
        }
        statusFilterTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        statusFilterTabs.adapter = statusTabAdapter

        // 初始化漫画列表
        comicAdapter = ComicAdapter(arrayListOf(), isHorizontal = false) { comic ->
            val intent = Intent(this, ComicDetailActivity::class.java)
            intent.putExtra("comicId", comic.id)
            startActivity(intent)
        }
        // Three columns, so one page of 12 fills four rows.
        comicListRecyclerView.layoutManager = GridLayoutManager(this, 3)
        comicListRecyclerView.adapter = comicAdapter

        // 初始化API服务
        comicApiService = ComicApiService()
        // 加载分类筛选选项
        comicApiService.loadCategories(
            { categories, _ ->
                if (categories.isNotEmpty()) {
                    // 地区列表：以"全部"开头，按返回的名称顺序追加
                    val newRegions = mutableListOf("全部")
                    // Names are appended in the order returned. With duplicate names the tab
                    // appears twice, and the later id overwrites the earlier one in regionCodes.
                    categories.forEach { category ->
                        newRegions.add(category.name)
                        if (category.id.isNotEmpty()) {
                            regionCodes[category.name] = category.id
                        }
                    }
                    // 重置列表，避免重复
                    regionOptions.clear()
                    // regionOptions is the same list object given to the region adapter, so it is
                    // cleared and refilled in place. The current selection is passed back along
                    // with it.
                    regionOptions.addAll(newRegions)
                    regionTabAdapter.setValues(regionOptions, selectedRegion)
                }
            },
            {
                // On failure only "全部" remains as a region tab; the comic list still loads, just
                // without region filtering.
                Log.e("CategoryActivity", "加载分类/地区数据失败: ${it.message}")
            }
        )
    }

    private fun setListeners() {
        // 返回按钮
        backButton.setOnClickListener {
            finish()
        }

        // 重试按钮
        retryButton.setOnClickListener {
            resetAndReload()
        }

        // 滑动到底部加载更多
        comicListRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) returning false means the bottom is reached. Requiring
                // the idle state makes this fire once when scrolling stops, not repeatedly during
                // a fling.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 避免在加载过程中重复触发多页并发加载
                    if (!isLoading && hasMore) {
                        loadMoreView.visibility = View.VISIBLE
                        loadComics()
                    }
                }
            }
        })
    }

    private fun loadComics() {
        // Prevents overlapping requests; resetAndReload clears the flag first, so a filter change
        // is never blocked by an old request.
        if (isLoading) return

        // 显示对应的加载状态
        if (currentPage == 1) {
            // The first page uses the full-screen loading view and hides the list. Later pages
            // keep the list visible and show only the footer.
            loadingView.visibility = View.VISIBLE
            errorView.visibility = View.GONE
            emptyView.visibility = View.GONE
            comicListRecyclerView.visibility = View.GONE
            loadMoreView.visibility = View.GONE
        } else {
            showList()
            loadMoreView.visibility = View.VISIBLE
        }

        isLoading = true

        val isAllRegion = selectedRegion == "全部"

        // "全部" maps to an empty string, and empty values are left out of the query. For example,
        // region "全部" with status "连载" sends page=1, size=12 and serialize=连载, with no category.
        var category = if (isAllRegion) "" else regionCodes[selectedRegion] ?: ""
        var serialize = if (selectedSerialize == "全部") "" else selectedSerialize
        // The page and generation are captured now because the callbacks run later, after these
        // fields may have changed.
        val page = currentPage
        val generation = loadGeneration

        val params = mutableMapOf("page" to page.toString(), "size" to PAGE_SIZE.toString())
        if (category.isNotEmpty()) {
            params["category"] = category
        }
        if (serialize.isNotEmpty()) {
            params["serialize"] = serialize
        }
        val request = Request.Builder().url(ApiRequestFactory.build(4, "comic_list", params)).build()

        comicApiService.client.newCall(request).enqueue(
            ComicListCallback(
                { error ->
                    runOnUiThread {
                        // If a filter change happened after this request was sent, the failure is
                        // ignored, and isLoading stays as resetAndReload left it.
                        if (generation != loadGeneration) return@runOnUiThread
                        // 加载更多失败时不要把整个列表清空，只是停止底部 loading
                        isLoading = false
                        // Only a first-page failure replaces the screen with the error view and
                        // its retry button. A failed later page keeps the items already shown and
                        // simply hides the footer.
                        if (currentPage == 1) {
                            loadingView.visibility = View.GONE
                            emptyView.visibility = View.GONE
                            comicListRecyclerView.visibility = View.GONE
                            errorView.visibility = View.VISIBLE
                        }
                        hideLoadMore()
                    }

                    Log.e("CategoryActivity", "加载漫画列表失败: ${error.message}")
                },
                comicApiService,
                category,
                serialize,
                page,
                { comics ->
                    runOnUiThread {
                        if (generation != loadGeneration) return@runOnUiThread
                        // After the generation check, currentPage still equals the captured page,
                        // because isLoading blocked any other load from starting.
                        if (currentPage == 1) {
                            // 数据为空时显示空视图
                            loadingView.visibility = View.GONE
                            if (comics.isEmpty()) {
                                emptyView.visibility = View.VISIBLE
                                errorView.visibility = View.GONE
                                comicListRecyclerView.visibility = View.GONE
                                hideLoadMore()
                            } else {
                                emptyView.visibility = View.GONE
                                errorView.visibility = View.GONE
                                showList()
                                comicAdapter.setComics(comics)
                                // The first page replaces the adapter contents. A full page means
                                // another may follow.
                                hasMore = comics.size == PAGE_SIZE
                                currentPage++
                                hideLoadMore()
                            }
                        } else {
                            if (comics.isNotEmpty()) {
                                // 加载更多：保持列表显示，追加数据后隐藏底部加载视图
                                showList()
                                // The old count is read before appending so the inserted range
                                // starts there: with 12 items shown and 12 more arriving,
                                // positions 12 to 23 are announced.
                                val startPos = comicAdapter.itemCount
                                comicAdapter.addComics(comics)
                                comicAdapter.notifyItemRangeInserted(startPos, comics.size)
                                hasMore = comics.size == PAGE_SIZE
                                currentPage++
                                hideLoadMore()
                            } else {
                                // An empty later page ends paging, and currentPage stays where it
                                // was.
                                hasMore = false
                                runOnUiThread {
                                    hideLoadMore()
                                }
                            }
                        }
                        // Cleared only after the list and paging state are updated, so a scroll
                        // event cannot start the next page early.
                        isLoading = false
                    }
                }
            )
        )
    }

    private fun showList() {
        loadingView.visibility = View.GONE
        comicListRecyclerView.visibility = View.VISIBLE
    }

    private fun showEmpty() {
        emptyView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }

    private fun showError() {
        errorView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        emptyView.visibility = View.GONE
        comicListRecyclerView.visibility = View.GONE
    }

    private fun hideLoadMore() {
        loadMoreView.visibility = View.GONE
    }

    private fun resetAndReload() {
        // Returns to page 1 with paging re-enabled, so the following loadComics shows the
        // full-screen loading state.
        currentPage = 1
        hasMore = true
        // A request still in flight was made for the old filters: its answer is dropped.
        loadGeneration++
        isLoading = false
        // 清空列表数据
        comicAdapter.comics.clear()
        // The adapter's list and both of its id sets are emptied together, so results for the new
        // filters start from an empty adapter.
        comicAdapter.loadedIds.clear()
        comicAdapter.displayedIds.clear()
        comicAdapter.notifyDataSetChanged()
        loadComics()
    }

    override fun onDestroy() {
        // 标记页面已销毁
        destroyed = true
        super.onDestroy()
    }
}
