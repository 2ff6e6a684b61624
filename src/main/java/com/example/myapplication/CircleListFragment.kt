/*
 * Shows one category's posts in a paged list with pull-to-refresh, infinite scroll and a
 * tap-to-retry error view. The category id comes from the arguments in onCreate; onViewCreated
 * wires views and listeners and loads page 1. Every load goes through loadPosts, where isLoading
 * allows one request at a time, and whose success path rebuilds postsList and passes it to the
 * adapter. A trailing null marks that more pages exist and is removed before the next page is
 * appended.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bd.tool.R
import com.example.myapplication.adapter.CirclePostAdapter
import h2.ComicApiService
import model.CirclePost

class CircleListFragment : Fragment() {
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var postsRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyText: TextView
    
    private lateinit var postsAdapter: CirclePostAdapter
    private val postsList = mutableListOf<Any?>() // null表示加载更多占位符
    private var categoryId: String? = null
    /**
     * Page last reported by the server, or requested; the next scroll load asks for this plus one.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set before a request and cleared in both callbacks; while true loadPosts returns at once.
     */
    private var isLoading = false
    /**
     * Turns false once current_page reaches total_pages, stopping scroll loads.
     */
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null for the "全部" page.
        categoryId = arguments?.getString("category_id")
        comicApiService = ComicApiService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_circle_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        postsRecyclerView = view.findViewById(R.id.posts_recycler_view)
        loadingProgress = view.findViewById(R.id.loading_progress)
        errorLayout = view.findViewById(R.id.error_layout)
        errorText = view.findViewById(R.id.error_text)
        emptyText = view.findViewById(R.id.empty_text)
        
        postsAdapter = CirclePostAdapter(emptyList(), ::openPost, ::openPost, ::openComic)
        val layoutManager = LinearLayoutManager(requireContext())
        postsRecyclerView.layoutManager = layoutManager
        postsRecyclerView.adapter = postsAdapter
        
        // 设置滚动监听，实现无限滚动
        postsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                
                // Threshold is 5 items when the list has more than 10, else 1. With 21 items, 8
                // visible and the first visible at 8: 8 + 8 = 16 >= 21 - 5, so the next page is
                // requested.
                val itemThreshold = if (totalItemCount > 10) 5 else 1
                if (!isLoading && hasMore && (visibleItemCount + pastVisibleItems) >= (totalItemCount - itemThreshold)) {
                    loadPosts(currentPage + 1)
                }
            }
        })
        
        // 设置下拉刷新
        swipeRefresh.setOnRefreshListener {
            // Page 1's answer replaces the list; until it comes, or if it fails, the loaded posts
            // and their page stay.
            loadPosts(1)
        }
        
        // 错误提示点击重试
        errorLayout.setOnClickListener {
            loadPosts(1)
        }
        
        // 加载帖子
        loadPosts(1)
    }
    
    /**
     * The whole post goes in the "extra_post" extra, so CirclePost must be a type an Intent can
     * carry.
     */
    private fun openPost(post: CirclePost) =
        startActivity(Intent(requireContext(), CirclePostDetailActivity::class.java).putExtra("extra_post", post))

    /** The comic card opens the comic's chapter list. */
    private fun openComic(post: CirclePost) = startActivity(Intent(requireContext(), ComicCatalogActivity::class.java)
        .putExtra("comic_id", post.comicId).putExtra("comic_name", post.comicName).putExtra("comic_cover", post.comicCover))

    /**
     * Page 1 shows the center progress only when the swipe spinner is not already showing.
     */
    private fun loadPosts(page: Int) {
        if (isLoading) return
        
        isLoading = true
        if (page == 1) {
            if (!swipeRefresh.isRefreshing) {
                loadingProgress.visibility = View.VISIBLE
            }
        }
        
        comicApiService.getPosts(
            page = page,
            limit = pageSize,
            categoryId = categoryId,
            onSuccess = { response ->
                isLoading = false
                
                // 安全地处理响应
                val isSuccess = response.code == 200 || response.code == 0
                
                if (isSuccess) {
                    // Responses with code 200 or 0 reach here; missing data or posts count as an
                    // empty page.
                    val postsData = response.data?.posts ?: emptyList()
                    val pagination = response.data?.pagination
                    
                    // Page 1 replaces the list; later pages drop the old placeholder first, so at
                    // most one null remains.
                    if (page == 1) {
                        postsList.clear()
                    } else {
                        // 移除占位符
                        postsList.removeAll { it == null }
                    }
                    
                    postsList.addAll(postsData)
                    currentPage = pagination?.current_page ?: page
                    
                    // 判断是否还有更多数据
                    val currentPageNum = pagination?.current_page ?: page
                    // Without pagination total_pages counts as 1, so hasMore turns false. Page 2
                    // of 5 keeps it true and appends a placeholder.
                    val totalPages = pagination?.total_pages ?: 1
                    hasMore = currentPageNum < totalPages
                    
                    // 如果还有更多，添加占位符用于加载更多
                    if (hasMore) {
                        postsList.add(null)
                    }
                    
                    // Afterwards the empty text shows when the list is empty or holds only the
                    // placeholder, and any earlier error is hidden.
                    postsAdapter.updatePosts(postsList)
                    
                    // 显示或隐藏空提示
                    emptyText.visibility = if (postsList.isEmpty() || (postsList.size == 1 && postsList[0] == null)) View.VISIBLE else View.GONE
                    errorLayout.visibility = View.GONE
                } else {
                    // Shows the server message, or 未知错误 when it is null, and keeps the posts
                    // already shown.
                    errorText.text = "加载失败: ${response.message ?: "未知错误"}"
                    errorLayout.visibility = View.VISIBLE
                }
                
                loadingProgress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            },
            onError = { error ->
                isLoading = false
                errorText.text = "加载失败: $error"
                errorLayout.visibility = View.VISIBLE
                loadingProgress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }
        )
    }
}
