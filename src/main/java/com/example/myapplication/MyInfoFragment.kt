/*
 * Shows one user's posts in a paged, scrolling list, with one shared panel for the loading, empty
 * and error states. onCreate reads the list type and user id from the arguments. onViewCreated
 * binds the views, gives the adapter the same postsList object that later pages are added to, and
 * requests page 1. Scrolling near the bottom asks for the next page, guarded by isLoading and
 * hasReachedEnd. showPosts and showLoadError are internal and not called within this class; they
 * clear isLoading and either refresh the adapter or switch to the empty panel.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicResponseCallback
import com.bd.tool.R
import com.example.myapplication.adapter.MyInfoPostAdapter
import g2.CirclePost
import network.ApiRequestFactory
import h2.ComicApiService
import okhttp3.Request
import ui.ErrorCallback
import ui.PostsCallback

// 自定义Fragment，用于显示用户动态
class MyInfoFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: LinearLayout
    private lateinit var loadingProgress: ProgressBar  // 加载进度条
    private lateinit var tvEmptyText: android.widget.TextView  // 空状态提示文本
    private lateinit var comicApiService: ComicApiService
    private lateinit var postsAdapter: MyInfoPostAdapter

    /**
     * Set when a request starts and cleared by showPosts or showLoadError; while set, both the
     * scroll listener and loadPosts refuse to start another request.
     */
    private var isLoading = false
    /**
     * Set once a page returns fewer than pageSize posts; from then on scrolling requests nothing
     * more.
     */
    private var hasReachedEnd = false
    /**
     * The adapter holds this same list object, so rows change only by mutating it and then calling
     * notifyDataSetChanged.
     */
    private val postsList = mutableListOf<Any>()
    /**
     * Last page actually shown, updated only in showPosts; the scroll listener asks for page + 1,
     * so a failed page is asked for again on the next scroll.
     */
    private var page = 1
    private val pageSize = 10

    /**
     * 0 requests posts from the server; 1 and 2 only show a fixed empty message.
     */
    private var type = 0 // 类型
    private var userId: String? = null // 用户ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, type stays 0 and userId stays null, so loadPosts shows the login
        // prompt.
        arguments?.let {
            type = it.getInt("type", 0) // 获取类型
            userId = it.getString("user_id") // 获取用户ID
        }
        comicApiService = ComicApiService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyView = view.findViewById(R.id.empty_view)
        loadingProgress = view.findViewById(R.id.loading_progress)
        tvEmptyText = view.findViewById(R.id.tv_empty_text)

        postsAdapter = MyInfoPostAdapter().apply {
            // 设置动态列表
            posts = postsList
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = postsAdapter

        // 滚动监听，加载更多内容
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Loads when the last visible row is within five of the end, e.g. 6 visible from
                // position 15 of 25 items gives 21 >= 20, so the next page is requested.
                if (!isLoading && !hasReachedEnd && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5) {
                    loadPosts(page + 1)
                }
            }
        })

        loadPosts(1) // 只要进入fragment就加载动态列表
    }

    /**
     * The parameter shadows the page field; the field moves forward only when showPosts accepts a
     * page.
     */
    private fun loadPosts(page: Int) {
        // 确保用户已登录
        if (userId.isNullOrEmpty()) {
            showEmptyState("请先登录")
            return  // 没有用户ID，直接返回
        }

        if (isLoading) return
        isLoading = true

        // 显示加载进度条
        if (page == 1) {
            loadingProgress.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.GONE
        }

        when (type){
            0 -> {
                val url = userId?.let {
                    ApiRequestFactory.buildUrl(
                        "get_user_circle_info",
                        mapOf(
                            "user_id" to it,
                            "page" to page.toString(),
                            "size" to pageSize.toString()
                        ),
                        true
                    )
                }
                val request = url?.let {
                    Request.Builder().url(it).build()
                }
                if (request != null) {
                    // userId is known to be non-empty here because of the check at the top of the
                    // method.
                    comicApiService.client.newCall(request).enqueue(
                        ComicResponseCallback(
                            ErrorCallback(this, 0),
                            comicApiService,
                            userId!!,
                            PostsCallback(this, page, 1)
                        )
                    )
                }
            }
            1->{
                showEmptyState("暂无点赞内容")
            }
            2->{
                showEmptyState("暂无评论内容")
            }
        }
    }

    /** Page [page] of the user's posts arrived: page 1 replaces the list, later pages append. */
    internal fun showPosts(page: Int, posts: List<CirclePost>) {
        isLoading = false
        loadingProgress.visibility = View.GONE
        if (page == 1) postsList.clear()
        postsList.addAll(posts)
        this.page = page
        // A short page ends paging, e.g. 7 posts < 10; a last page of exactly 10 costs one more
        // request, which returns 0 and ends paging.
        hasReachedEnd = posts.size < pageSize
        // Checked after merging, so an empty later page leaves earlier rows visible; only an empty
        // first page shows the empty message.
        if (postsList.isEmpty()) {
            showEmptyState("暂无动态")
            return
        }
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        postsAdapter.notifyDataSetChanged()
    }

    internal fun showLoadError(error: String) {
        isLoading = false
        // With rows already on screen, a failure is only a short toast and the list stays; with
        // none, the message fills the empty panel.
        if (postsList.isEmpty()) showEmptyState("加载失败: $error")
        else Toast.makeText(recyclerView.context, "加载失败: $error", Toast.LENGTH_SHORT).show()
    }

    private fun showEmptyState(text: String) {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        loadingProgress.visibility = View.GONE
        tvEmptyText.text = text
    }


}
