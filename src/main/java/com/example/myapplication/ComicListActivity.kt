/*
 * Shows a three-column grid of comics picked by the list_type extra, fetched once when the screen
 * is created. onCreate binds the views, builds the service, sets up the grid and then calls
 * loadComics, which shows the spinner and starts one of three requests for 30 comics. Success goes
 * to showComics, which fills the adapter, and failure goes to showError. Both leave just one of
 * the spinner, list or error panel visible. Tapping a comic opens ComicDetailActivity with that
 * comic's id.
 */
package com.example.myapplication

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bd.tool.R
import com.example.myapplication.adapter.ComicAdapter

import h2.ComicApiService
import model.Comic

class ComicListActivity : AppCompatActivity() {

    // 声明控件
    private lateinit var comicRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var comicAdapter: ComicAdapter
    private lateinit var comicApiService: ComicApiService

    // 列表类型和标签参数
    private var listType: String = "recent"
    /**
     * Only read when listType is by_tag; it stays empty when the extra is missing and is passed to
     * the service as is.
     */
    private var tagId: String = ""

    /**
     * Order matters: setContentView must come before initView's findViewById calls. The views and
     * the service must be assigned before configureRecyclerView and loadComics touch these
     * lateinit fields, or they throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏标题栏
        supportActionBar?.hide()

        // 设置布局
        setContentView(R.layout.activity_comic_list)

        // 获取Intent传递的参数
        listType = intent.getStringExtra("list_type") ?: "recent"
        tagId = intent.getStringExtra("tag_id") ?: ""
        // The tag name is read but its value is not stored or used anywhere in this class.
        intent.getStringExtra("tag_name")

        // 初始化视图
        initView()

        // 初始化API服务
        comicApiService = ComicApiService()

        // 配置RecyclerView
        configureRecyclerView()

        // 初始加载数据
        loadComics()
    }

    private fun initView() {
        comicRecyclerView = findViewById(R.id.comic_list_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
    }

    private fun configureRecyclerView() {
        // 配置LayoutManager
        val layoutManager = GridLayoutManager(this, 3).apply {
            initialPrefetchItemCount = 10
        }
        comicRecyclerView.apply {
            this.layoutManager = layoutManager
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            isDrawingCacheEnabled = true
            drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        }

        // 添加分割线
        comicRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Adapter position decides the row. With 3 columns, positions 0 to 2 form the
                // first row. A view not yet bound to a position gives -1, which also lands in the
                // first-row case.
                val position = parent.getChildAdapterPosition(view)
                val spacingPx = 5
                // 左右间距
                outRect.left = spacingPx
                // These are raw pixels, not dp; 5 px on each side puts 10 px between neighbouring
                // cells.
                outRect.right = spacingPx
                // 上方间距（第一行顶部不留白）
                if (position < 3) {
                    outRect.top = 0
                } else {
                    // For example, position 4 sits in the second row and gets 20 px above it.
                    outRect.top = 20
                }
                // 底部间距
                outRect.bottom = 0
            }
        })

        // 初始化适配器
        comicAdapter = ComicAdapter(mutableListOf(), false) { comic ->
            startActivity(android.content.Intent(this, ComicDetailActivity::class.java).putExtra("comic_id", comic.id))
        }
        // The adapter starts empty, and showComics fills it through replaceComics.
        comicRecyclerView.adapter = comicAdapter

        // 设置滚动监听器
        comicRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    /**
     * Hides the list and error panel while a request is in flight. A list_type other than recent,
     * hottest or by_tag matches no branch, so no request starts and the spinner stays visible.
     */
    private fun loadComics() {
        // 显示加载状态
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        comicRecyclerView.visibility = View.GONE

        // 根据类型加载数据
        when (listType) {
            "recent" -> {
                // 加载最近添加的漫画
                comicApiService.loadRecentComics(
                    totalCount = 30,
                    onSuccess = { comics -> showComics(comics) },
                    onFail = { errorMsg -> showError(errorMsg) }
                )
            }
            "hottest" -> {
                // 加载最热门的漫画
                comicApiService.loadHottestComics(
                    totalCount = 30,
                    onSuccess = { comics -> showComics(comics) },
                    onFail = { errorMsg -> showError(errorMsg) }
                )
            }
            "by_tag" -> {
                // 按标签加载漫画
                comicApiService.loadComicsByTag(
                    tagId = tagId,
                    index = 1,
                    targetTotalCount = 30,
                    onSuccess = { comics -> showComics(comics) },
                    onFail = { errorMsg -> showError(errorMsg) }
                )
            }
        }
    }

    /**
     * Makes the list the only visible view and hands the whole result to the adapter. An empty
     * result shows an empty grid rather than the error panel.
     */
    private fun showComics(comics: List<Comic>) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        comicRecyclerView.visibility = View.VISIBLE
        comicAdapter.replaceComics(comics)
    }

    /**
     * Puts the message passed by the service's failure callback into the error panel and hides
     * both the spinner and the list.
     */
    private fun showError(message: String) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        comicRecyclerView.visibility = View.GONE
        errorText.text = message
    }
}
