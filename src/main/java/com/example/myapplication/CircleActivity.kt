/*
 * Builds a screen with a horizontal strip of category tabs above a swipeable pager of post lists,
 * plus a bottom navigation bar and a publish button. onCreate sets up edge-to-edge drawing, binds
 * the views and listeners, then requests the category list; success and failure both end in
 * populateCategories followed by setupViewPager. Tabs and pages share one indexing: position 0 is
 * "全部" with no category id, and position n maps to categories[n - 1]. The page-change callback
 * keeps the highlighted tab and the strip's scroll in step with the pager.
 */
package com.example.myapplication

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import e2.StatusBarHelper
import network.ApiRequestFactory
import com.bd.tool.R
import ui.CategoryClickListener
import ui.InsetsListener
import ui.InsetsRequestTask
import ui.CircleNavClickListener
import model.CategoryItem
import h2.ComicApiService
import h2.ComicResponseCallback
import okhttp3.Request

class CircleActivity : AppCompatActivity() {
    
    private lateinit var comicApiService: ComicApiService
    private lateinit var categoryContainer: LinearLayout
    private lateinit var categoryScrollView: HorizontalScrollView
    private lateinit var circleViewPager: ViewPager2
    private lateinit var btnPublish: ImageButton
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    
    /**
     * Filled only by the success callback, so after a failed request it stays empty and the screen
     * has just the "全部" tab and page. Tabs and adapter both read it, so it must be set before they
     * are built.
     */
    internal val categories = mutableListOf<CategoryItem>()
    /**
     * Last position reported by onPageSelected.
     */
    internal var currentPage = 0
    /**
     * Tab views in pager order: index i here is pager position i, which onPageSelected relies on
     * when recoloring.
     */
    private val categoryViews = mutableListOf<LinearLayout>()
    
    companion object {
        // Pager position that createFragment maps to a null category id.
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏 ActionBar
        supportActionBar?.hide()
        
        // 设置全屏和沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            // window.insetsController exists only from API 30 and may be null, hence the safe
            // calls.
            val windowInsetsController = window.insetsController
            windowInsetsController?.show(android.view.WindowInsets.Type.statusBars())
            windowInsetsController?.let {
                StatusBarHelper.applyStatusBarStyle(it)
            }
        } else {
            // Below API 30 the same edge-to-edge layout comes from the deprecated
            // systemUiVisibility flags, which let content draw behind the status bar.
            @Suppress("DEPRECATION")
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
        
        // 使能刘海屏显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val layoutParams = window.attributes
            try {
                // The cutout mode field and its SHORT_EDGES constant are found by reflection; any
                // failure falls into the catch and the window keeps its default mode. Assigning
                // the attributes back is what applies the change.
                val layoutInDisplayCutoutModeField = layoutParams.javaClass.getField("layoutInDisplayCutoutMode")
                val shortEdgesValue = WindowManager.LayoutParams::class.java.getField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES")
                layoutInDisplayCutoutModeField.setInt(layoutParams, shortEdgesValue.getInt(null))
                window.attributes = layoutParams
            } catch (e: Exception) {
                // 忽略错误
            }
        }
        
        // Must run before any findViewById below.
        setContentView(R.layout.activity_circle)
        
        // 设置底部导航栏安全区域处理
        val rootContent = findViewById<View>(android.R.id.content)
        val bottomNavigation = findViewById<View>(R.id.bottom_navigation)
        
        // Both branches put the listener on the content root and then ask for insets to be
        // dispatched again, each with the request call of its API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootContent.setOnApplyWindowInsetsListener(InsetsListener(bottomNavigation, 2))
            rootContent.requestApplyInsets()
        } else {
            rootContent.setOnApplyWindowInsetsListener(InsetsListener(bottomNavigation, 3))
            rootContent.requestFitSystemWindows()
        }
        
        // 延迟 100ms 再处理底部导航栏
        rootContent.postDelayed(InsetsRequestTask(27, bottomNavigation, this), 100)
        
        comicApiService = ComicApiService()
        
        // 初始化视图
        categoryScrollView = findViewById(R.id.category_scroll_view)
        // These must be assigned before selectNavItem and the listener setup, since reading an
        // unassigned lateinit field throws.
        categoryContainer = findViewById(R.id.category_container)
        circleViewPager = findViewById(R.id.circle_viewpager)
        btnPublish = findViewById(R.id.btn_publish)
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        
        // 设置底部导航栏选中状态
        selectNavItem(navItemCircle)
        
        // 设置底部导航栏点击事件
        navItemHome.setOnClickListener(CircleNavClickListener(this, 1))
        navItemBookshelf.setOnClickListener(CircleNavClickListener(this, 2))
        navItemCircle.setOnClickListener(CircleNavClickListener(this, 3))
        navItemMy.setOnClickListener(CircleNavClickListener(this, 4))
        
        // 设置发布按钮点击事件
        btnPublish.setOnClickListener(CircleNavClickListener(this, 0))
        
        // 加载分类列表
        val request: Request = Request.Builder().url(
            ApiRequestFactory.build(2, "get_comment_categories", null)
        ).build()
        // Sent asynchronously on the service's OkHttp client. On success categories is replaced
        // with exactly the returned list before tabs and pages are built; on failure they are
        // built from whatever categories holds. Tabs come first because the page callback indexes
        // categoryViews.
        comicApiService.client.newCall(request).enqueue(
            ComicResponseCallback(
                { error ->
                    Log.e("CircleActivity", "获取分类列表失败: $error")
                    // 即使失败也设置默认分类
                    populateCategories()
                    setupViewPager()
                },
                comicApiService,
                { categoryList: List<CategoryItem> ->
                    categories.clear()
                    categories.addAll(categoryList)
                    populateCategories()
                    setupViewPager()
                },
                10
            )
        )
        
        Log.d("CircleActivity", "圈子页面已启动")
    }
    
    /**
     * Clears both the container and categoryViews first, so calling it again leaves no stale tabs.
     * "全部" is index 0 and starts selected; category k gets index k + 1, so three categories give
     * tabs 0..3, matching the adapter's four pages.
     */
    private fun populateCategories() {
        categoryContainer.removeAllViews()
        categoryViews.clear()
        
        // 添加"全部"
        val allItem = createCategoryView("全部", 0, true)
        categoryContainer.addView(allItem)
        categoryViews.add(allItem)
        
        // 添加其他分类
        categories.forEachIndexed { index, category ->
            val item = createCategoryView(category.name, index + 1, false)
            categoryContainer.addView(item)
            categoryViews.add(item)
        }
    }
    
    /**
     * Child 0 of the returned layout is the label and child 1 the underline; onPageSelected
     * depends on that order. isSelected only sets the first look, and index goes to the click
     * listener.
     */
    private fun createCategoryView(name: String, index: Int, isSelected: Boolean): LinearLayout {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        
        val textView = TextView(this).apply {
            text = name
            textSize = 16f
            minHeight = resources.getDimensionPixelSize(R.dimen.tag_text_min_height)
            visibility = View.VISIBLE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        
        val indicator = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                3
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        
        // Same colors and visibility as onPageSelected uses; change both together.
        if (isSelected) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.purple_500))
            indicator.visibility = View.VISIBLE
            indicator.setBackgroundColor(ContextCompat.getColor(this, R.color.purple_500))
        } else {
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            indicator.visibility = View.GONE
        }
        
        textView.setPadding(0, 0, 0, 4)
        
        layout.addView(textView)
        layout.addView(indicator)
        
        val margin = resources.getDimensionPixelSize(R.dimen.tag_margin)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Each side gets tag_margin plus 8 raw pixels, e.g. 18 px when tag_margin is 10 px.
            setMargins(margin + 8, 0, margin + 8, 0)
        }
        
        layout.setOnClickListener(CategoryClickListener(this, index))
        
        return layout
    }
    
    private fun setupViewPager() {
        val adapter = object : FragmentStateAdapter(this) {
            // One extra page for "全部": 3 categories give positions 0..3.
            override fun getItemCount(): Int = categories.size + 1
            
            override fun createFragment(position: Int): Fragment {
                // Position p reads categories[p - 1]; getOrNull turns an out-of-range position
                // into a null id too. The id travels as the "category_id" argument that
                // CircleListFragment reads in onCreate.
                val categoryId = if (position == DEFAULT_INDEX) null else categories.getOrNull(position - 1)?.id
                val fragment = CircleListFragment()
                val args = Bundle()
                args.putString("category_id", categoryId)
                fragment.arguments = args
                return fragment
            }
        }
        
        circleViewPager.adapter = adapter
        circleViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Only the tab at the same index gets the selected color and a visible underline;
                // every other tab gets the secondary color and its underline gone.
                currentPage = position
                categoryViews.forEachIndexed { index, view ->
                    val textView = view.getChildAt(0) as TextView
                    val indicator = view.getChildAt(1)
                    
                    if (index == position) {
                        textView.setTextColor(ContextCompat.getColor(this@CircleActivity, R.color.purple_500))
                        indicator.visibility = View.VISIBLE
                        indicator.setBackgroundColor(ContextCompat.getColor(this@CircleActivity, R.color.purple_500))
                    } else {
                        textView.setTextColor(ContextCompat.getColor(this@CircleActivity, R.color.text_secondary))
                        indicator.visibility = View.GONE
                    }
                }
                
                // 滚动到选中的分类
                if (position < categoryViews.size) {
                    // targetX centers the tab: left edge minus half the visible width plus half
                    // the tab width. A 1000 px strip and a 200 px tab at left 1200 give 1200 - 500
                    // + 100 = 800; at scroll 0 its right edge 1400 exceeds 1000, so the strip
                    // scrolls to 800. Negative targets are clamped to 0.
                    val selectedView = categoryViews[position]
                    val visibleWidth = categoryScrollView.width
                    val itemLeft = selectedView.left
                    val itemRight = selectedView.right
                    val currentScroll = categoryScrollView.scrollX
                    val targetX = itemLeft - visibleWidth / 2 + selectedView.width / 2
                    
                    if (targetX < currentScroll || itemRight > currentScroll + visibleWidth) {
                        categoryScrollView.smoothScrollTo(if (targetX < 0) 0 else targetX, 0)
                    }
                }
            }
        })
    }
    
    /**
     * Clears all four items first, so exactly one ends up selected.
     */
    private fun selectNavItem(selectedItem: LinearLayout) {
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        selectedItem.isSelected = true
    }
    
    /**
     * Runs on every resume so the circle item is marked again after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        // 重置底部导航栏选中状态为圈子
        selectNavItem(navItemCircle)
    }
}
