/*
 * Shows the signed-in user's favourite comics in a three-column grid, with a bottom navigation bar
 * that leads to the other main screens. onCreate sets up an edge-to-edge window and bottom-inset
 * padding, binds every view, installs an empty adapter and starts the first load. loadBookshelf
 * hides all content, shows the spinner, then either shows the login prompt or sends two
 * independent requests: one for per-comic update counts and one for the favourites list. The
 * updateCounts field and the adapter's current list are shared between those callbacks, and each
 * arrival rebuilds the adapter. Removing a comic takes a confirmation dialog and a server call,
 * and a successful removal reloads the whole list.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import network.ApiRequestFactory

import com.bd.tool.R
import com.example.myapplication.adapter.BookshelfAdapter

import e2.StatusBarHelper

import model.Comic

import h2.ComicApiService
import h2.ComicResponseCallback

import j2.LocalStore
import j2.LoginHelper

import okhttp3.Request

/**
 * All view fields are lateinit and assigned in onCreate, so selectNavItem, loadBookshelf and the
 * click handlers must not run before onCreate has bound them, or they throw
 * UninitializedPropertyAccessException.
 */
class BookshelfActivity : AppCompatActivity() {
    private lateinit var comicApiService: ComicApiService
    private lateinit var sharedPreferencesManager: LocalStore
    private lateinit var bookshelfRecyclerView: RecyclerView
    private lateinit var emptyStateView: View
    private lateinit var emptyStateIcon: ImageView
    private lateinit var emptyStateTitle: TextView
    private lateinit var emptyStateMessage: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var btnLoginBookshelf: Button
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextHome: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView

    // Comic update counts, passed to the adapter
    private var updateCounts: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏标题栏
        supportActionBar?.hide()

        // 适配 Android 11 及以上的全面屏手机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 允许应用延伸到系统UI区域
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // 设置状态栏透明
            window.statusBarColor = Color.TRANSPARENT
            // 在 Android 11 及以上版本中控制状态栏可见性
            val controller = window.insetsController
            // The content draws behind the status bar because decor fitting is off, but the bar
            // itself is kept visible.
            controller?.show(WindowInsets.Type.statusBars())
            // 设置状态栏样式
            controller?.let {
                // The style helper is applied only when the window returns a non-null insets
                // controller; otherwise the bar keeps its default appearance.
                StatusBarHelper.applyStatusBarStyle(it)
            }
        } else {
            // 设置状态栏透明
            window.statusBarColor = Color.TRANSPARENT
            // 在 Android 10 及以下版本中使用旧的 API
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        // 适配全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The cutout constant is read and written through reflection, so any exception here,
            // such as a missing field, silently leaves the default cutout mode.
            val lp = window.attributes
            try {
                // 使用反射设置 layoutInDisplayCutoutMode，避免编译错误
                val layoutInDisplayCutoutModeField = lp.javaClass.getField("layoutInDisplayCutoutMode")
                layoutInDisplayCutoutModeField.setInt(lp, WindowManager.LayoutParams::class.java.getField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null))
                // Assigning the attributes back is what makes the window apply the changed cutout
                // mode; changing the local lp alone has no effect.
                window.attributes = lp
            } catch (e: Exception) {
                // 如果反射失败，忽略全面屏适配
            }
        }

        // This must come before the findViewById calls below, which search this layout.
        setContentView(R.layout.activity_bookshelf)

        // 处理底部导航栏适配
        val rootView = findViewById<View>(android.R.id.content)
        // This view is captured by both insets listeners and the delayed request, and it is the
        // only view whose padding they change.
        val bottomNavigation = findViewById<View>(R.id.bottom_navigation)

        // The listener sits on the root content view but pads only the bottom navigation. For
        // example, a 48 px gesture bar gives the navigation a 48 px bottom padding, while its
        // left, top and right padding stay as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 使用新的 API 处理 Android 11 及以上的窗口插入
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                val systemBarsInsets = insets.getInsets(WindowInsets.Type.systemBars())
                // 只为底部导航栏添加底部内边距，保持bookshelf_progress原始位置
                bottomNavigation.setPadding(
                    bottomNavigation.paddingLeft,
                    bottomNavigation.paddingTop,
                    bottomNavigation.paddingRight,
                    systemBarsInsets.bottom
                )
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            // 请求应用窗口插入
            rootView.requestApplyInsets()
        } else {
            // 兼容旧版本的窗口插入处理
            @Suppress("DEPRECATION")
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                // 只为底部导航栏添加底部内边距，保持bookshelf_progress原始位置
                bottomNavigation.setPadding(
                    bottomNavigation.paddingLeft,
                    bottomNavigation.paddingTop,
                    bottomNavigation.paddingRight,
                    insets.systemWindowInsetBottom
                )
                // On older versions the same bottom padding is taken from the deprecated
                // system-window inset.
                insets
            }
            // 请求窗口插入
            rootView.requestFitSystemWindows()
        }

        // 延迟请求窗口插入，确保布局完全加载
        rootView.postDelayed({
            // This runs 100 ms after onCreate, on the navigation view itself, to dispatch insets
            // again once the layout has been laid out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 及以上版本
                bottomNavigation.requestApplyInsets()
            } else {
                // 旧版本
                @Suppress("DEPRECATION")
                bottomNavigation.requestFitSystemWindows()
            }
        }, 100)

        // Initialize components
        comicApiService = ComicApiService()
        // This store supplies the login flag, user id and token that both the loading and the
        // removal paths read.
        sharedPreferencesManager = LocalStore.getInstance(this)
        progressBar = findViewById(R.id.bookshelf_progress)
        errorTextView = findViewById(R.id.bookshelf_error)
        bookshelfRecyclerView = findViewById(R.id.bookshelf_recycler_view)
        emptyStateView = findViewById(R.id.bookshelf_empty_state)
        emptyStateIcon = findViewById(R.id.empty_state_icon)
        emptyStateTitle = findViewById(R.id.empty_state_title)
        emptyStateMessage = findViewById(R.id.empty_state_message)
        btnLoginBookshelf = findViewById(R.id.btn_login_bookshelf)
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)
        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)

        // Setup RecyclerView
        val spanCount = 3 // 3列
        // spanCount is also read by the item decoration below, so changing the column count here
        // also changes which positions count as the first row.
        val layoutManager = GridLayoutManager(this, spanCount)
        bookshelfRecyclerView.layoutManager = layoutManager

        // Add item decoration for spacing
        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: android.graphics.Rect, view: android.view.View, parent: RecyclerView, state: RecyclerView.State) {
                // Rows are detected by spanCount columns. Positions 0–2 get no top offset and
                // position 3 onward gets 20 px, so rows after the first are 20 px apart. A view
                // with no adapter position yields -1, so it is treated as first row.
                val position = parent.getChildAdapterPosition(view)
                // Each cell gets 5 px on both sides, so neighbouring cells are 10 px apart and the
                // outer columns sit 5 px from the grid edges.
                outRect.left = 5
                outRect.right = 5
                // 第一行不加顶部间距
                if (position < spanCount) {
                    outRect.top = 0
                } else {
                    // 其他行只保留顶部间距
                    outRect.top = 20
                }
                // 移除底部间距
                outRect.bottom = 0
            }
        }
        // The decoration is added once in onCreate; the adapter is replaced on every load, but the
        // decoration stays.
        bookshelfRecyclerView.addItemDecoration(itemDecoration)

        // Initialize adapter
        bookshelfRecyclerView.adapter = BookshelfAdapter(
            emptyList(),
            emptyMap(),
            this::openComicDetail,
            this::showRemoveBookDialog
        )

        // Login button click listener
        btnLoginBookshelf.setOnClickListener { startActivity(android.content.Intent(this, MyActivity::class.java)) }

        // Setup bottom navigation
        navItemHome.setOnClickListener { startActivity(android.content.Intent(this, MainActivity::class.java)) }
        // No activity is started here, because this screen is already the bookshelf.
        navItemBookshelf.setOnClickListener { 
            // 当前已经在书架页面，只更新样式
            selectNavItem(navItemBookshelf)
        }
        navItemCircle.setOnClickListener { startActivity(android.content.Intent(this, CircleActivity::class.java)) }
        navItemMy.setOnClickListener { startActivity(android.content.Intent(this, MyActivity::class.java)) }

        // Set initial selected state
        selectNavItem(navItemBookshelf)

        // Load bookshelf data
        loadBookshelf()
    }

    /**
     * On first launch this runs right after onCreate, so loadBookshelf and both of its requests
     * run twice. Returning from another screen refreshes the list and the highlighted navigation
     * item.
     */
    override fun onResume() {
        super.onResume()
        // 更新导航栏选中状态
        selectNavItem(navItemBookshelf)
        // 更新书架数据
        loadBookshelf()
    }

    /**
     * This resets the view to a spinner-only state, then ends in one of three outcomes: the login
     * prompt, an error text, or the grid. The grid appears once the list request succeeds.
     */
    private fun loadBookshelf() {
        // Show loading state
        progressBar.visibility = View.VISIBLE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.GONE
        btnLoginBookshelf.visibility = View.GONE

        // Check login status
        if (sharedPreferencesManager.isLoggedIn()) {
            // Even when the logged-in flag is set, an empty or null id or token is treated like
            // being logged out, and no request is sent.
            val uid = sharedPreferencesManager.getUserId()
            val userToken = sharedPreferencesManager.getUserToken()
            if (uid.isNullOrEmpty() || userToken.isNullOrEmpty()) {
                // 显示登录提示
                showLoginPrompt()
                // This runs after the prompt is already shown.
                LoginHelper.onMissingCredentials(this)
                return
            }

            // 加载漫画更新计数
            val countUrl = ApiRequestFactory.BASE + "/app_api/comic_update.php?action=count&uid=" + uid
            Log.d("ComicApiService", "漫画更新计数请求URL: $countUrl")
            val countRequest = Request.Builder().url(countUrl).build()
            // The count request and the list request run independently and may finish in either
            // order. If counts arrive first, they are stored and the adapter currently installed,
            // possibly still the empty one from onCreate, is rebuilt. A later list load then picks
            // them up. A count failure is only logged and leaves the view as it is.
            comicApiService.client.newCall(countRequest).enqueue(ComicResponseCallback(
                { error -> Log.e("BookshelfActivity", "加载漫画更新计数失败: $error") },
                comicApiService,
                { counts: Map<String, Int> ->
                    updateCounts = counts
                    // Counts arriving after the list rebuild the grid shown with them.
                    (bookshelfRecyclerView.adapter as? BookshelfAdapter)?.let { showBookshelf(it.comics) }
                },
                8
            ))

            // 每次从服务器获取最新书架数据
            val params = mapOf(
                "user_id" to uid,
                "user_token" to userToken,
                "page" to "0"
            )

            // Only page "0" is requested, so the grid shows just that page of favourites.
            val request = Request.Builder().url(ApiRequestFactory.build(4, "user_favorites", params)).build()

            comicApiService.client.newCall(request).enqueue(ComicResponseCallback(
                { error ->
                    runOnUiThread {
                        // On failure the spinner is swapped for the error text, and the grid stays
                        // hidden.
                        progressBar.visibility = View.GONE
                        errorTextView.visibility = View.VISIBLE
                        errorTextView.text = "加载书架失败: $error"
                    }
                },
                comicApiService,
                { serverBooks: List<Comic> ->
                    runOnUiThread {
                        // showContentView hides the empty-state view, so an empty server list
                        // shows a visible but empty grid, not the empty state.
                        showContentView()
                        showBookshelf(serverBooks)
                    }
                },
                22
            ))

            // Log the load request
            Log.d("BookshelfActivity", "加载书架内容")
        } else {
            // 显示登录提示
            showLoginPrompt()
        }
    }

    // Show bookshelf
    private fun showBookshelf(comicList: List<Comic>) {
        // A new adapter is built on each load and takes updateCounts as it is at this moment.
        val adapter = BookshelfAdapter(
            comicList,
            updateCounts,
            this::openComicDetail,
            this::showRemoveBookDialog
        )
        // Replacing the adapter discards the previous one together with its list and counts.
        bookshelfRecyclerView.adapter = adapter
    }

    // Show content view
    private fun showContentView() {
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.VISIBLE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.GONE
        btnLoginBookshelf.visibility = View.GONE
    }

    // Show login prompt
    private fun showLoginPrompt() {
        // The empty-state container is shown but its icon, title and message are hidden, so the
        // login button is its only visible part.
        progressBar.visibility = View.GONE
        bookshelfRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        emptyStateView.visibility = View.VISIBLE
        emptyStateIcon.visibility = View.GONE
        emptyStateTitle.visibility = View.GONE
        emptyStateMessage.visibility = View.GONE
        btnLoginBookshelf.visibility = View.VISIBLE
        // Log the login prompt
        Log.d("BookshelfActivity", "用户未登录")
    }

    /**
     * This is passed to every adapter as the action that opens a comic.
     */
    private fun openComicDetail(comic: Comic) {
        // Start ComicDetailActivity, reusing an existing instance
        val intent = android.content.Intent(this, ComicDetailActivity::class.java).apply {
            putExtra("comic_id", comic.id)
            // With CLEAR_TOP plus SINGLE_TOP, if a ComicDetailActivity is already in the task, the
            // activities above it are finished. That instance then receives the new comic_id
            // through onNewIntent instead of being recreated.
            flags = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
    }

    /**
     * The dialog is only a confirmation. The cancel button has a null listener, so it just
     * dismisses the dialog, and only the confirm button calls removeBookFromBookshelf.
     */
    private fun showRemoveBookDialog(comic: Comic) {
        // Show a confirmation dialog
        AlertDialog.Builder(this)
            .setTitle("移除收藏")
            .setMessage("确定要将《${comic.title}》从书架中移除吗？")
            .setPositiveButton("确定") { _, _ ->
                removeBookFromBookshelf(comic)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Missing credentials open MyActivity directly, not the in-page login prompt shown by
     * loadBookshelf.
     */
    private fun removeBookFromBookshelf(comic: Comic) {
        // Get user uid from SharedPreferences
        val uid = sharedPreferencesManager.getUserId()
        val userToken = sharedPreferencesManager.getUserToken()
        if (uid.isNullOrEmpty() || userToken.isNullOrEmpty()) {
            // Show login prompt
            startActivity(android.content.Intent(this, MyActivity::class.java))
            return
        }

        // Show loading state
        progressBar.visibility = View.VISIBLE
        // Only the grid and the empty state are hidden here; the error text and login button keep
        // whatever visibility they had.
        bookshelfRecyclerView.visibility = View.GONE
        emptyStateView.visibility = View.GONE

        // Prepare parameters for the API call
        val params = mapOf(
            "user_id" to uid,
            "user_token" to userToken,
            "id" to comic.id
        )

        // Send the request
        val request = Request.Builder().url(ApiRequestFactory.build(5, "user_favorites", params)).build()

        // This callback is built with the raw-string success handler first and the error handler
        // second, the reverse of the order used in loadBookshelf.
        comicApiService.client.newCall(request).enqueue(ComicResponseCallback(
            { data: String ->
                runOnUiThread {
                    showContentView()
                    // Whether the removal succeeded is decided from the response body, not only
                    // from the request completing.
                    if (ToastUtil.isSuccessResponse(data)) {
                        // 显示后台返回的成功信息
                        ToastUtil.showSuccessToast(this, data, "已成功从书架中移除")

                        // Reload bookshelf
                        loadBookshelf()
                    } else {
                        // 显示后台返回的错误信息
                        ToastUtil.showErrorToast(this, data, "移除失败")
                    }
                }
            },
            { error ->
                runOnUiThread {
                    // On a network failure the previous grid is shown again unchanged and no
                    // reload is made.
                    showContentView()
                    // 显示错误信息
                    ToastUtil.showErrorToast(this, "移除失败: $error")
                }
            }
        ))
    }

    /**
     * All eight item and text views are cleared first, so exactly one item and its label stay
     * selected. The when branch compares views by reference, so a layout other than these four
     * would be marked selected with no label highlighted.
     */
    private fun selectNavItem(selectedItem: LinearLayout) {
        // Reset all items
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false

        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false

        // Select the clicked item
        selectedItem.isSelected = true
        when (selectedItem) {
            navItemHome -> {
                navTextHome.isSelected = true
            }
            navItemBookshelf -> {
                navTextBookshelf.isSelected = true
            }
            navItemCircle -> {
                navTextCircle.isSelected = true
            }
            navItemMy -> {
                navTextMy.isSelected = true
            }
        }
    }
}
