/*
 * Drives a comic search screen. It pushes the header below the status bar and, on waterfall
 * screens, sets side margins from the safe insets. It restores past keywords from shared
 * preferences into a wrapping list, then either searches a keyword passed in the launching intent
 * or requests recommendations through ComicApiService. Each request hands ComicApiService two
 * SearchCallback objects that carry this activity and an integer code. The show methods each
 * switch the result area to a single state: spinner, error panel, empty message or comic list.
 * updateHistoryVisibility separately hides the history block when no keyword is stored.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import b5.ScreenUtils
import com.bd.tool.R
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.SearchHistoryAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import e2.SearchCallback
import e2.SearchEditorActionListener
import h2.ComicApiService
import j2.NotchType
import model.Comic

class SearchActivity : AppCompatActivity() {
    
    lateinit var backButton: ImageView
    lateinit var searchEditText: EditText
    lateinit var searchHistoryText: TextView
    lateinit var searchHistoryRecyclerView: RecyclerView
    lateinit var searchResultText: TextView
    lateinit var searchRecyclerView: RecyclerView
    lateinit var loadingProgress: ProgressBar
    lateinit var errorLayout: LinearLayout
    lateinit var errorText: TextView
    
    // 漫画API服务
    lateinit var comicApiService: ComicApiService
    
    // 搜索历史相关
    lateinit var searchHistoryAdapter: SearchHistoryAdapter
    /**
     * Holds the most recent keyword first, with at most ten entries after performSearch trims it.
     * The list object is replaced when loaded from JSON or trimmed, so the adapter's historyList
     * has to be reassigned after each replacement.
     */
    var searchHistory = mutableListOf<String>()
    
    var searchTimestamp: Long = 0
    val debounceMillis: Long = 500
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_search)
        
        ScreenUtils.adaptScreen(this)
        
        // 检测屏幕类型
        val screenType = ScreenUtils.getNotchType(this)
        
        // 获取状态栏高度作为默认值
        var statusBarHeight = ScreenUtils.getSafeInsets(this).top
        
        // 如果获取不到，使用系统默认方式获取状态栏高度
        if (statusBarHeight <= 0) {
            // A non-positive safe-inset top means no inset was reported, so the platform
            // status_bar_height dimension is looked up by name. An id of 0 means that resource
            // does not exist, and the margin stays 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            } else {
                statusBarHeight = 0
            }
        }
        
        // 获取返回按钮和搜索输入框
        val backButtonView = findViewById<View>(R.id.back_button)
        val searchEditTextView = findViewById<View>(R.id.search_edit_text)
        
        // 为返回按钮添加状态栏高度顶边距
        backButtonView?.let {
            // Reassigning layoutParams, rather than only mutating them, makes the view request a
            // new layout so the margin takes effect. Views whose params are not MarginLayoutParams
            // are left unchanged.
            val layoutParams = it.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.apply {
                topMargin = statusBarHeight
                it.layoutParams = this
            }
        }
        
        // 为搜索输入框添加状态栏高度顶边距
        searchEditTextView?.let {
            val layoutParams = it.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.apply {
                topMargin = statusBarHeight
                it.layoutParams = this
            }
        }
        
        // 根据屏幕类型做不同适配
        when (screenType) {
            NotchType.NotchScreen_Waterfall -> {
                Log.d("SearchActivity", "Waterfall screen detected")
                // Only this case changes layout: the left and right safe insets become horizontal
                // margins on the search box's parent container. Every other screen type only logs.
                val safeInsets = ScreenUtils.getSafeInsets(this)
                
                // 调整搜索框父布局的左右边距
                (searchEditTextView?.parent as? View)?.let {
                    val params = it.layoutParams as? ViewGroup.MarginLayoutParams
                    params?.apply {
                        leftMargin = safeInsets.left
                        rightMargin = safeInsets.right
                        it.layoutParams = this
                    }
                }
            }
            
            NotchType.NotchScreen_Folding -> {
                // 折叠屏适配
                Log.d("SearchActivity", "Foldable screen detected")
                val isFolded = ScreenUtils.isFolded(this)
                if (isFolded) {
                    Log.d("SearchActivity", "Foldable device is folded")
                } else {
                    Log.d("SearchActivity", "Foldable device is unfolded")
                }
            }
            
            NotchType.NotchScreen_UnderDisplay_Camera -> {
                // 屏下摄适配
                Log.d("SearchActivity", "Under-display camera screen detected")
            }
            
            NotchType.NotchScreen -> {
                Log.d("SearchActivity", "Notch screen detected")
            }
            
            NotchType.NotchScreen_Double_Hole -> {
                Log.d("SearchActivity", "Notch screen detected")
            }
            
            NotchType.NotchScreen_Water_Drop -> {
                Log.d("SearchActivity", "Notch screen detected")
            }
            
            NotchType.NotchScreen_Pill -> {
                Log.d("SearchActivity", "Notch screen detected")
            }
            
            NotchType.NoNotchScreen -> {
                Log.d("SearchActivity", "Traditional screen detected")
            }
        }
        
        backButtonView?.let { ScreenUtils.adaptView(it, this) }
        
        // 初始化UI组件
        this.backButton = findViewById(R.id.back_button)
        searchEditText = findViewById(R.id.search_edit_text)
        searchHistoryText = findViewById(R.id.search_history_text)
        searchHistoryRecyclerView = findViewById(R.id.search_history_recycler_view)
        searchResultText = findViewById(R.id.search_result_text)
        searchRecyclerView = findViewById(R.id.search_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        
        // 初始化API服务
        comicApiService = ComicApiService()
        
        // 返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }
        
        // 搜索按钮点击事件
        searchEditText.setOnEditorActionListener(SearchEditorActionListener(this))
        
        // 设置RecyclerView布局管理器
        val layoutManager = LinearLayoutManager(this)
        // Results and recommendations use a vertical list, while the history below uses a flexbox
        // that wraps keywords from left to right.
        searchRecyclerView.layoutManager = layoutManager
        
        // 加载搜索历史
        val sharedPreferences = getSharedPreferences("search_history_prefs", Context.MODE_PRIVATE)
        // A missing key leaves the empty default list. Stored JSON such as ["a","b"] becomes a
        // list in the saved order, and a JSON null falls back to an empty list.
        val historyJson = sharedPreferences.getString("search_history", null)
        if (historyJson != null) {
            val gson = Gson()
            val type = object : TypeToken<List<String>>() {}.type
            searchHistory = gson.fromJson(historyJson, type) ?: mutableListOf()
        }
        
        // 设置搜索历史RecyclerView
        val historyLayoutManager = FlexboxLayoutManager(this)
        historyLayoutManager.flexDirection = FlexDirection.ROW
        historyLayoutManager.justifyContent = JustifyContent.FLEX_START
        searchHistoryRecyclerView.layoutManager = historyLayoutManager
        
        // 初始化搜索历史适配器
        searchHistoryAdapter = SearchHistoryAdapter(
            searchHistory,
            SearchCallback(this, 6),
            SearchCallback(this, 7)
        )
        searchHistoryRecyclerView.adapter = searchHistoryAdapter
        
        // 获取传入的搜索关键词
        val searchKeyword = intent.getStringExtra("search_keyword")
        // A non-empty intent keyword is searched at once, which relies on searchHistoryAdapter
        // already being set up above. Otherwise the box takes focus.
        if (searchKeyword != null && searchKeyword.isNotEmpty()) {
            searchEditText.setText(searchKeyword)
            performSearch(searchKeyword)
        } else {
            // 自动聚焦到搜索框
            searchEditText.requestFocus()
        }
        
        // 初始显示搜索历史
        updateHistoryVisibility()
        
        // 显示每日推荐; not when a search was started above, whose results the picks would replace
        if (searchKeyword.isNullOrEmpty()) {
            // Hides the list, header and error panel so only the spinner shows while the request
            // is pending.
            showLoading()
            comicApiService.getRecommended(
                20, 
                SearchCallback(this, 4), 
                SearchCallback(this, 5)
            )
        }
    }
    
    // 执行搜索
    fun performSearch(keyword: String) {
        // 添加到搜索历史
        searchHistory.remove(keyword) // 如果已存在，先移除
        // Moving an existing keyword to the front keeps entries unique. With [a, b, c], searching
        // b gives [a, c] and then [b, a, c].
        searchHistory.add(0, keyword) // 添加到开头
        
        // 限制历史记录数量为10条
        if (searchHistory.size > 10) {
            // At most one item can be over the limit per call, so keeping the first ten drops the
            // oldest entry. toMutableList copies the subList view, so the new list no longer
            // shares the old backing list.
            searchHistory = searchHistory.subList(0, 10).toMutableList()
        }
        
        // 保存到SharedPreferences
        val sharedPreferences = getSharedPreferences("search_history_prefs", Context.MODE_PRIVATE)
        // Writes asynchronously under the same file, key and JSON form that onCreate reads back.
        with(sharedPreferences.edit()) {
            val gson = Gson()
            putString("search_history", gson.toJson(searchHistory))
            apply()
        }
        
        // 更新适配器并通知更改
        searchHistoryAdapter.historyList = searchHistory
        // Every row is redrawn, because after trimming the list may be a new object.
        searchHistoryAdapter.notifyDataSetChanged()
        
        // 更新历史记录显示状态
        updateHistoryVisibility()
        
        // 关闭输入法
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses the edit text's window token to close the keyboard; a null manager simply skips
        // this step.
        inputMethodManager?.hideSoftInputFromWindow(searchEditText.windowToken, 0)
        
        // 显示加载动画
        showLoading()
        
        // 执行搜索
        comicApiService.searchComics(
            keyword, 
            SearchCallback(this, 2), 
            SearchCallback(this, 3)
        )
    }
    
    /**
     * Leaves the history block untouched; only the result area switches to the spinner.
     */
    fun showLoading() {
        loadingProgress.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        searchResultText.visibility = View.GONE
        searchRecyclerView.visibility = View.GONE
    }
    
    /**
     * Replaces the result area with the error panel and its message, while the history block stays
     * as it was.
     */
    fun showError(errorMessage: String) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        errorText.text = errorMessage
        searchRecyclerView.visibility = View.GONE
        searchResultText.visibility = View.GONE
    }
    
    /**
     * Each call builds a new ComicAdapter over a mutable copy of results, so later changes to the
     * caller's list do not reach the shown items. Unlike showRecommended, it hides the header
     * text.
     */
    fun showResults(results: List<Comic>) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        searchResultText.visibility = View.GONE
        searchRecyclerView.visibility = View.VISIBLE
        
        // 创建ComicAdapter并设置给RecyclerView
        val adapter = ComicAdapter(
            results.toMutableList(), 
            true,
            true,
            SearchCallback(this, 1)
        )
        searchRecyclerView.adapter = adapter
    }
    
    /**
     * Reuses searchResultText as the empty-state message, so a later showRecommended overwrites it
     * with its header.
     */
    fun showNoResults() {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        searchResultText.visibility = View.VISIBLE
        searchRecyclerView.visibility = View.GONE
        searchResultText.text = "没有找到相关漫画"
    }
    
    /**
     * Differs from showResults in three ways: it shows searchResultText as a header above the
     * list, refreshes history visibility, and gives the adapter a different callback code.
     */
    fun showRecommended(recommended: List<Comic>) {
        loadingProgress.visibility = View.GONE
        errorLayout.visibility = View.GONE
        
        // 更新历史记录显示状态
        updateHistoryVisibility()
        
        // 显示每日推荐文本
        searchResultText.visibility = View.VISIBLE
        searchResultText.text = "每日推荐"
        
        // 显示搜索结果RecyclerView
        searchRecyclerView.visibility = View.VISIBLE
        
        // 创建ComicAdapter并设置给RecyclerView
        val adapter = ComicAdapter(
            recommended.toMutableList(), 
            true,
            true,
            SearchCallback(this, 0)
        )
        searchRecyclerView.adapter = adapter
    }
    
    /**
     * Runs after loading and after every search, so the title and the keyword list appear or
     * disappear together.
     */
    fun updateHistoryVisibility() {
        if (searchHistory.isEmpty()) {
            searchHistoryText.visibility = View.GONE
            searchHistoryRecyclerView.visibility = View.GONE
        } else {
            searchHistoryText.visibility = View.VISIBLE
            searchHistoryRecyclerView.visibility = View.VISIBLE
        }
    }
}
