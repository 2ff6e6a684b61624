/*
 * Shows one comic chapter as a scrolling list of page images and keeps the reader's place in it.
 * onCreate wires the views and listeners, applies the stored night and reading modes, starts the
 * chapter request, and also requests comic info and the rewarded-ad config. ComicApiService
 * reports back through callbacks that fill `images` and call onChapterLoaded or showError. Scroll
 * events update the page counter, save the position after a debounce, and request the next entry
 * of `chapters` near the end of the list. Positions go to LocalStore under per-chapter and
 * per-comic keys, and to the server for logged-in users. Ad gating combines VIP status, a per-day
 * ad-free date and a per-day view counter, all keyed by today().
 */
package com.example.myapplication

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import network.ApiRequestFactory
import com.bd.tool.R
import com.example.myapplication.adapter.ChapterImageAdapter
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.banner.YFBannerAd
import e2.ActionClickListener
import e2.AvatarLoadCallback
import e2.CatalogAnimListener
import e2.ComicCallback
import e2.CommentTouchListener
import e2.DelayedRunnable
import e2.DialogCancelListener
import e2.ImagesTouchListener
import e2.ItemFormatter
import e2.RecordCallback
import g0.BannerAdListener
import g2.ChapterEntry
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.AppHolder
import j2.LocalStore
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Request
import org.json.JSONObject

/**
 * 章节阅读页面 - 显示章节图片
 */
class ChapterReadActivity : AppCompatActivity() {
    
    lateinit var imagesRecyclerView: RecyclerView
    lateinit var titleTextView: TextView
    lateinit var progressBar: ProgressBar
    lateinit var errorTextView: TextView
    lateinit var backButton: ImageView
    lateinit var topToolbar: LinearLayout
    lateinit var bottomToolbar: LinearLayout
    lateinit var catalogButton: ImageView

    lateinit var pageNumberText: TextView
    lateinit var commentInput: EditText
    lateinit var btnPrevious: ImageView
    lateinit var btnAutoRead: Button
    lateinit var btnNext: ImageView
    lateinit var btnNightMode: ImageView
    lateinit var nightModeText: TextView
    lateinit var btnSettings: ImageView
    var unusedDialog: Dialog? = null
    var pendingInput: EditText? = null
    var bannerAdContainer: FrameLayout? = null
    /**
     * Loaded in onCreate from the "is_night_mode" preference, which holds the text "true" or
     * "false"; applyNightMode reads it to pick the colour set.
     */
    var isNightMode = false
    
    lateinit var catalogSidePanel: LinearLayout
    lateinit var catalogOverlay: View
    lateinit var closeCatalogButton: ImageView
    lateinit var catalogRecyclerView: RecyclerView
    
    lateinit var comicApiService: ComicApiService
    lateinit var sharedPreferencesManager: LocalStore
    /**
     * Only the exact value VERTICAL_MODE gives a vertical layout in onCreate; any other stored
     * string gives a horizontal one.
     */
    var readingMode: String = "vertical" // 默认竖屏翻页模式
    /**
     * While false, onKeyDown passes volume keys to the default handling, so they change the volume
     * instead of turning pages.
     */
    var volumeKeyPaging: Boolean = false // 默认关闭音量键翻页
    /**
     * Set true in onScrolled before the next-chapter request so later scroll events don't start a
     * second one; in the shown code it is cleared again only when no next chapter exists.
     */
    var isLoadingNext = false
    /**
     * checkRewardedAd posts the unlock dialog at once only when this is true and adDelaySeconds is
     * 0; otherwise it schedules nothing.
     */
    var rewardedReady = false
    var bannerShown = false
    /**
     * Daily cap compared with the per-day view counter. A value of 0 or less means no ad is
     * required at all.
     */
    var maxViewsPerDay = 3
    /**
     * Non-null while an unlock dialog exists. showUnlockDialog dismisses any earlier one before
     * building a new one, and onBackPressed dismisses it and sets it back to null.
     */
    var unlockDialog: AlertDialog? = null
    /**
     * Bound to the main looper in onCreate; onDestroy removes its pending callbacks, which cancels
     * the banner task if it has not run yet.
     */
    var delayHandler: Handler? = null
    var isReloading = false // 标记是否正在重新加载

    var uiHandler: Handler? = null // UI更新处理器
    
    /**
     * One string per page, given to ChapterImageAdapter. Its size is the page total shown in the
     * counter and stored in reading records.
     */
    var images = ArrayList<String>()
    var comicId: String = ""
    var chapterId: String = ""
    var chapters: List<ChapterEntry> = emptyList()
    /**
     * Position of the current chapter in `chapters`. While it is -1 the next-chapter logic in
     * onScrolled never starts.
     */
    var currentChapterIndex: Int = -1
    /**
     * Recomputed each time a next chapter is requested; once false, reaching the end of the list
     * requests nothing more.
     */
    var hasMoreChapters = true // 是否还有更多章节
    
    val VERTICAL_MODE = "vertical"
    val HORIZONTAL_MODE = "horizontal"
    
    val PREF_KEY_AD_FREE_DATE = "pref_key_ad_free_date"
    /**
     * Used with a "_" plus today() suffix, so each day has its own view counter and yesterday's
     * count is never read.
     */
    val PREF_KEY_REWARDED_AD_VIEWS = "pref_key_rewarded_ad_views"
    val PREF_KEY_REWARDED_AD_CONFIG = "pref_key_rewarded_ad_config"
    var adLoadPending = true
    /**
     * Seconds to wait before showing the unlock dialog. When it is 0 the dialog's close button is
     * hidden and pressing back while the dialog is open finishes the activity.
     */
    var adDelaySeconds = 0

    /**
     * Delay before the DelayedRunnable that onCreate posts on delayHandler.
     */
    val BANNER_DELAY_MS = 3000L
    val DEFAULT_PAGE_STEP = 2
    val POLL_INTERVAL_MS = 20L
    val PAGE_DELAY_MS = 500L
    val MIN_PAGE_STEP = 1
    /**
     * Number of off-screen page views RecyclerView keeps attached, set in onCreate.
     */
    val ITEM_CACHE_VIEW_SIZE = 20
    
    companion object {
        /**
         * First adapter position. A restored page is honoured only when it is greater than this,
         * so a stored page of 0 or 1 counts as no record.
         */
        const val DEFAULT_PAGE = 0

        @JvmStatic
        fun today(): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd")
            return fmt.format(Date())
        }
    }

    /**
     * The label shows the mode the button would switch to, so in night mode it reads "日间". The
     * root ConstraintLayout is looked up on every call rather than held in a field.
     */
    fun applyNightMode() {
        if (isNightMode) {
            nightModeText.text = "日间"
            imagesRecyclerView.setBackgroundColor(android.graphics.Color.BLACK)
            progressBar.indeterminateTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
            errorTextView.setTextColor(android.graphics.Color.WHITE)
            titleTextView.setTextColor(android.graphics.Color.WHITE)
            pageNumberText.setTextColor(android.graphics.Color.WHITE)
            val constraintLayout = findViewById<ConstraintLayout>(R.id.constraint_layout)
            constraintLayout.setBackgroundColor(android.graphics.Color.BLACK)
        } else {
            nightModeText.text = "夜间"
            imagesRecyclerView.setBackgroundColor(android.graphics.Color.WHITE)
            progressBar.indeterminateTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FF6200EE"))
            errorTextView.setTextColor(android.graphics.Color.RED)
            titleTextView.setTextColor(android.graphics.Color.BLACK)
            pageNumberText.setTextColor(android.graphics.Color.BLACK)
            val constraintLayout = findViewById<ConstraintLayout>(R.id.constraint_layout)
            constraintLayout.setBackgroundColor(android.graphics.Color.WHITE)
        }
    }

    /**
     * Order of checks: a VIP skips everything, then an ad-free date equal to today skips
     * everything, then the view counter is compared with the daily cap. Example: cap 3, stored
     * count "1" gives 1 < 3, so the dialog is scheduled after the delay or posted at once when the
     * ad is ready. A stored count of "3" fails the check, falls through, logs that the limit is
     * reached and posts DelayedRunnable(this, 7).
     */
    fun checkRewardedAd() {
        // 检查用户是否是有效VIP
        if (isVipActive()) {
            android.util.Log.d("ChapterReadActivity", "用户是有效VIP，不显示广告解锁弹窗")
            return
        }
        
        val today = today()
        val lastFreeDate = sharedPreferencesManager.getString(PREF_KEY_AD_FREE_DATE, "")
        if (lastFreeDate == today) {
            // 已经免广告，不显示弹窗
            android.util.Log.d("ChapterReadActivity", "今天已经免广告，不显示弹窗")
            return
        }

        // 检查 maxViewsPerDay 是否为 0，如果是则无需观看广告
        if (maxViewsPerDay <= 0) {
            android.util.Log.d("ChapterReadActivity", "maxViewsPerDay为0，不需要观看广告")
        } else {
            // 检查今日观看广告次数是否已达上限
            val todayKey = today()
            val viewsKey = "${PREF_KEY_REWARDED_AD_VIEWS}_$todayKey"
            // A missing or non-numeric stored count becomes 0, which counts as no ads watched
            // today.
            val viewsCount = sharedPreferencesManager.getString(viewsKey, "0").toIntOrNull() ?: 0
            if (viewsCount < maxViewsPerDay) {
                
                // 如果设置了广告弹窗延迟时间，延迟显示弹窗
                if (adDelaySeconds > 0) {
                    android.util.Log.d("ChapterReadActivity", "广告弹窗将在${adDelaySeconds}秒后显示")
                    // A new main-looper Handler is used here, so the delay is adDelaySeconds ×
                    // 1000 ms; for example 5 gives 5000 ms.
                    Handler(Looper.getMainLooper()).postDelayed(DelayedRunnable(this, 5), adDelaySeconds * 1000L)
                } else {
                    // 如果没有延迟时间，检查是否需要等待广告加载完成
                    if (rewardedReady) {
                        // 广告已加载完成，可以显示弹窗
                        runOnUiThread(DelayedRunnable(this, 6))
                    } else {
                        // 广告未加载完成，等待加载完成后再显示弹窗
                        android.util.Log.d("ChapterReadActivity", "激励视频广告未加载，等待加载完成后显示弹窗")
                    }
                }
                // Returns whether the dialog was scheduled or not, so the limit-reached path below
                // runs only when the count has reached the cap.
                return
            }
        }
        // 如果 maxViewsPerDay 为 0，直接进入阅读界面
        if (maxViewsPerDay <= 0) {
            android.util.Log.d("ChapterReadActivity", "maxViewsPerDay为0，不需要观看广告，直接进入阅读界面")
            return
        }
        android.util.Log.d("ChapterReadActivity", "达到每日激励视频广告观看限制，今日最大观看次数=$maxViewsPerDay")
        runOnUiThread(DelayedRunnable(this, 7))
    }

    fun hideCatalog() {
        // Slides the panel left by its own current width; before layout that width is 0 and the
        // panel does not move. The slide and the overlay fade run together for 300 ms.
        val slideAnimator = ObjectAnimator.ofFloat(catalogSidePanel, "translationX", 0f, -catalogSidePanel.width.toFloat())
        slideAnimator.duration = 300
        
        val fadeAnimator = ObjectAnimator.ofFloat(catalogOverlay, "alpha", 1f, 0f)
        fadeAnimator.duration = 300
        
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(slideAnimator, fadeAnimator)
        animatorSet.addListener(CatalogAnimListener(this, 0))
        animatorSet.start()
    }

    fun loadChapter(chapterId: String) {
        // Shows the spinner and hides both the list and the error text until one of the two
        // callbacks answers; the request runs asynchronously and this returns at once.
        progressBar.visibility = View.VISIBLE
        imagesRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        
        comicApiService.loadChapter(
            chapterId,
            ComicCallback(this, 4),
            ComicCallback(this, 5)
        )
    }

    /**
     * Reads the raw "vip" and "viptime" preferences and returns false on any missing value,
     * unknown format or thrown exception. Only a VIP flag of exactly "1" with an end time not yet
     * passed returns true.
     */
    fun isVipActive(): Boolean {
        try {
            // 检查是否是VIP用户
            val vipStatus = sharedPreferencesManager.prefs.getString("vip", null)
            if (vipStatus != "1") {
                android.util.Log.d("ChapterReadActivity", "用户不是VIP")
                return false
            }
            
            // 检查VIP有效期
            val vipTimeRaw = sharedPreferencesManager.prefs.getString("viptime", null)
            if (vipTimeRaw.isNullOrEmpty()) {
                android.util.Log.d("ChapterReadActivity", "VIP有效期为空")
                return false
            }
            
            val currentTime = System.currentTimeMillis()
            // An all-digit value is read as seconds since the epoch and multiplied by 1000; for
            // example "1700000000" becomes 1700000000000 ms. A value containing "-" is parsed as a
            // local date-time, then as a plain date. A plain date parses to local midnight at the
            // start of that day, so VIP ends when that day begins.
            val vipTime = if (vipTimeRaw.matches("\\d+".toRegex())) {
                // 如果是数字，转换为毫秒
                vipTimeRaw.toLong() * 1000
            } else if (vipTimeRaw.contains("-")) {
                // 如果是日期字符串，转换为毫秒
                try {
                    // 尝试解析为日期时间
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vipTimeRaw).time
                } catch (e: Exception) {
                    try {
                        // 尝试解析为日期
                        SimpleDateFormat("yyyy-MM-dd").parse(vipTimeRaw).time
                    } catch (e2: Exception) {
                        android.util.Log.e("ChapterReadActivity", "解析日期字符串失败: ${e2.message}", e2)
                        return false
                    }
                }
            } else {
                android.util.Log.d("ChapterReadActivity", "VIP已到期，有效期: $vipTimeRaw")
                return false
            }
            
            // 检查VIP是否有效
            if (currentTime <= vipTime) {
                android.util.Log.d("ChapterReadActivity", "VIP有效，有效期至: $vipTime, 当前时间: $currentTime")
                return true
            } else {
                android.util.Log.d("ChapterReadActivity", "VIP已过期，有效期至: $vipTime, 当前时间: $currentTime")
                return false
            }
        } catch (e: Exception) {
            android.util.Log.e("ChapterReadActivity", "检查VIP状态失败: ${e.message}", e)
            return false
        }
    }

    fun applyOrientation(orientation: Int) {
        // Installs a fresh LinearLayoutManager with the given orientation, either
        // LinearLayoutManager.VERTICAL or HORIZONTAL. The page shown is read from the old manager
        // first, so the new one opens on it.
        val lm = imagesRecyclerView.layoutManager as LinearLayoutManager
        // The position must be read from the old manager, because the new one has no layout yet;
        // it is NO_POSITION when the list is empty, and then no scroll is requested.
        val firstPos = lm.findFirstVisibleItemPosition()
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = orientation
        imagesRecyclerView.layoutManager = layoutManager
        if (firstPos != RecyclerView.NO_POSITION) {
            imagesRecyclerView.scrollToPosition(firstPos)
        }
    }

    /**
     * Builds a fresh cancelable unlock dialog and fills it from the same per-day counter that
     * checkRewardedAd reads. The window and the dialog's child views can be reached only after
     * show(), which is why sizing and lookups follow it.
     */
    fun showUnlockDialog() {
        if (unlockDialog != null) {
            unlockDialog!!.dismiss()
            unlockDialog = null
        }
        val layout = R.layout.dialog_ad_unlock_comic
        unlockDialog = AlertDialog.Builder(this)
            .setView(layout)
            .setCancelable(true)
            .setOnCancelListener(DialogCancelListener(this))
            .create()
        unlockDialog!!.show()
        val window = unlockDialog!!.window
        if (window != null) {
            // Dialog width is 80% of the screen width, truncated; for example 1080 px gives 864
            // px.
            val widthPx = (resources.displayMetrics.widthPixels * 0.8).toInt()
            window.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val todayKey = today()
        val viewsKey = "${PREF_KEY_REWARDED_AD_VIEWS}_$todayKey"
        val viewsCount = sharedPreferencesManager.getString(viewsKey, "0").toIntOrNull() ?: 0
        // Example: cap 3 and 1 view today gives "2" in the message. The value is not clamped, so
        // it can be 0 or negative when the count reaches the cap.
        val remaining = maxViewsPerDay - viewsCount
        val descriptionView = unlockDialog!!.findViewById<TextView?>(R.id.dialog_description)
        if (descriptionView != null) {
            descriptionView.text = "还需观看${remaining}个广告即可获得全天免广告"
        }
        val closeButton = unlockDialog!!.findViewById<ImageView?>(R.id.dialog_close_button)
        // With no delay the close button is hidden, so the dialog can be left only by cancelling
        // it or through the unlock button.
        if (adDelaySeconds == 0) {
            if (closeButton != null) {
                closeButton.visibility = View.GONE
            }
        } else {
            if (closeButton != null) {
                closeButton.visibility = View.VISIBLE
            }
            if (closeButton != null) {
                closeButton.setOnClickListener(ActionClickListener(this, 4))
            }
        }
        val unlockButton = unlockDialog!!.findViewById<Button?>(R.id.btn_all_day_ad_free)
        unlockButton?.setOnClickListener(ActionClickListener(this, 5))
    }

    /**
     * Called once `images` holds the chapter's pages. Reusing the adapter keeps scroll listeners
     * and layout, and clearing its imageCache drops entries from the previous chapter. The list is
     * first reset to page 1, then the stored position is restored if there is one.
     */
    fun onChapterLoaded() {
        if (imagesRecyclerView.adapter != null) {
            val adapter = imagesRecyclerView.adapter as ChapterImageAdapter
            adapter.images = images
            adapter.imageCache.clear()
            adapter.notifyDataSetChanged()
        } else {
            val adapter = ChapterImageAdapter(images)
            imagesRecyclerView.adapter = adapter
        }
        progressBar.visibility = View.GONE
        imagesRecyclerView.visibility = View.VISIBLE
        errorTextView.visibility = View.GONE
        imagesRecyclerView.scrollToPosition(DEFAULT_PAGE)

        updatePageNumber()

        val recordKey = "reading_record_${comicId}_${chapterId}"
        val recordJson = sharedPreferencesManager.prefs.getString(recordKey, null)
        var restored = false
        if (!recordJson.isNullOrEmpty()) {
            try {
                val json = JSONObject(recordJson)
                // The stored page is 1-based, so page 5 maps to index 4. An index past the end
                // scrolls nowhere but still counts as restored, which skips the server sync below.
                val page = json.optInt("currentPage", DEFAULT_PAGE)
                if (page > DEFAULT_PAGE) {
                    val idx = page - 1
                    if (idx < images.size) {
                        imagesRecyclerView.scrollToPosition(idx)
                        android.util.Log.d("ChapterReadActivity", "从本地SharedPreferences跳转到上次阅读页码: $page")
                    }
                    restored = true
                }

            } catch (e: Exception) {
                android.util.Log.e("ChapterReadActivity", "解析本地阅读记录失败: ${e.message}", e)
            }
        }
        // The server is asked only when no usable local record exists, the user is logged in, and
        // both uid and token are non-empty.
        if (!restored) {
            if (sharedPreferencesManager.isLoggedIn()) {
                val uid = sharedPreferencesManager.getUserId()
                val token = sharedPreferencesManager.getUserToken()
                if (uid != null && uid.isNotEmpty() && token != null && token.isNotEmpty()) {
                    comicApiService.syncRecord(uid, token, "comic", "",
                        ComicCallback(this, 10),
                        ItemFormatter(3)
                    )
                    // Nothing is written while the server record is on its way: page 1 sent now would replace it.
                    return
                }
            }
        }

        // Otherwise writes the record for the chapter just loaded right away, using whatever
        // position the list reports at this point.
        saveReadingRecord()
    }

    /**
     * Hides both the spinner and the page list, so the message is the only content visible.
     */
    fun showError(message: String) {
        progressBar.visibility = View.GONE
        imagesRecyclerView.visibility = View.GONE
        errorTextView.visibility = View.VISIBLE
        errorTextView.text = message
    }
    
    /**
     * Uses the first fully visible page and falls back to the first partly visible one when a tall
     * page fills the whole screen. The move stops at the last page. The counter is updated right
     * after the smooth scroll starts, and onScrolled keeps updating it as the scroll runs.
     */
    fun scrollNext() {
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        var currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = layoutManager.findFirstVisibleItemPosition()
        }
        val targetPosition = currentPosition + 1
        if (targetPosition < images.size) {
            imagesRecyclerView.smoothScrollToPosition(targetPosition)
            updatePageNumber()
        }
    }
    
    fun scrollPrevious() {
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        var currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = layoutManager.findFirstVisibleItemPosition()
        }
        val targetPosition = currentPosition - 1
        // Moving back stops at index 0, so on the first page nothing happens.
        if (targetPosition >= 0) {
            imagesRecyclerView.smoothScrollToPosition(targetPosition)
            updatePageNumber()
        }
    }
    
    /**
     * A back press first closes an open unlock dialog. The activity finishes on that same press
     * only when adDelaySeconds is 0; otherwise the reader stays on the page.
     */
    override fun onBackPressed() {
        if (unlockDialog != null) {
            unlockDialog?.dismiss()
            unlockDialog = null
            if (adDelaySeconds == 0) {
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_read)
        
        // 隐藏Toolbar
        supportActionBar?.hide()
        
        comicApiService = ComicApiService()
        sharedPreferencesManager = LocalStore.getInstance(this)
        imagesRecyclerView = findViewById(R.id.chapter_recycler_view)
        titleTextView = findViewById(R.id.chapter_title)
        progressBar = findViewById(R.id.chapter_progress)
        errorTextView = findViewById(R.id.chapter_error)
        backButton = findViewById(R.id.chapter_back_button)
        topToolbar = findViewById(R.id.top_toolbar)
        bottomToolbar = findViewById(R.id.bottom_toolbar)
        catalogButton = findViewById(R.id.chapter_catalog_button)

        pageNumberText = findViewById(R.id.page_number_text)
        commentInput = findViewById(R.id.comment_input)
        btnPrevious = findViewById(R.id.btn_previous)
        btnAutoRead = findViewById(R.id.btn_auto_read)
        btnNext = findViewById(R.id.btn_next)
        btnNightMode = findViewById(R.id.btn_night_mode)
        nightModeText = findViewById(R.id.night_mode_text)
        btnSettings = findViewById(R.id.btn_settings)
        bannerAdContainer = findViewById<FrameLayout>(R.id.banner_ad_container)
        
        // 初始化目录相关视图
        catalogSidePanel = findViewById(R.id.catalog_side_panel)
        catalogOverlay = findViewById(R.id.catalog_overlay)
        closeCatalogButton = findViewById(R.id.close_catalog_button)
        catalogRecyclerView = findViewById(R.id.catalog_recycler_view)
        catalogOverlay.setOnClickListener(ActionClickListener(this, 2))
        
        // Night mode must be applied after the views above are bound, since applyNightMode uses
        // them.
        isNightMode = sharedPreferencesManager.getString("is_night_mode", "false") == "true"
        applyNightMode()
        
        closeCatalogButton.setOnClickListener(ActionClickListener(this, 3))
        
        // 设置返回按钮点击监听器
        backButton.setOnClickListener(ActionClickListener(this, 6))
        
        // 设置目录按钮点击监听器
        catalogButton.setOnClickListener(ActionClickListener(this, 7))
        
        // 设置底部工具栏点击监听器
        
        btnPrevious.setOnClickListener(ActionClickListener(this, 8))
        
        btnAutoRead.setOnClickListener(ActionClickListener(this, 9))
        
        btnNext.setOnClickListener(ActionClickListener(this, 10))
        
        btnNightMode.setOnClickListener(ActionClickListener(this, 11))
        
        btnSettings.setOnClickListener(ActionClickListener(this, 0))
        commentInput.setOnTouchListener(CommentTouchListener(this))
        
        // 初始化RecyclerView
        // 获取阅读模式，默认为竖屏翻页模式
        readingMode = sharedPreferencesManager.getString("reading_mode", VERTICAL_MODE)
        
        // 根据阅读模式设置布局管理器
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = if (readingMode == VERTICAL_MODE) {
            LinearLayoutManager.VERTICAL
        } else {
            LinearLayoutManager.HORIZONTAL
        }
        // Number of items prefetched when this list is nested inside another scrolling list.
        layoutManager.initialPrefetchItemCount = 8 // 增加预取数量
        imagesRecyclerView.layoutManager = layoutManager
        
        // 性能优化设置
        imagesRecyclerView.setItemViewCacheSize(ITEM_CACHE_VIEW_SIZE) // 增加视图缓存大小
        imagesRecyclerView.setHasFixedSize(false) // 图片尺寸可能不同
        imagesRecyclerView.isNestedScrollingEnabled = true
        imagesRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null) // 使用硬件加速
        imagesRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER // 禁用过度滚动
        imagesRecyclerView.recycledViewPool.setMaxRecycledViews(R.layout.item_chapter_image, 10) // 设置回收池大小
        
        // The listener keeps its own debounce clock: each save happens when scrolling comes to
        // rest, and at most once per 1000 ms.
        imagesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastSaveTime: Long = 0
            private val saveDebounceTime = 1000L // 1秒防抖
            
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                
                // 当滚动停止时，检查是否需要保存记录（防抖）
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val currentTime = System.currentTimeMillis()
                    // Example: a stop 700 ms after the last save is skipped, and the position it
                    // reached is stored on the next qualifying stop or in onDestroy.
                    if (currentTime - lastSaveTime > saveDebounceTime) {
                        
                        saveReadingRecord()
                        lastSaveTime = currentTime
                    }
                }
            }
            
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // 更新页码
                updatePageNumber()
                
                // 检测是否滚动到底部，加载下一章
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount
                
                // 预加载阈值为5
                if (lastVisiblePosition >= totalItemCount - 5 && totalItemCount > 0) {
                    if (!isLoadingNext && hasMoreChapters) {
                        if (!isLoadingNext && hasMoreChapters && currentChapterIndex != -1) {
                            isLoadingNext = true
                            Log.d("ChapterReadActivity", "开始加载下一章")
                            // 检查是否有下一章
                            if (currentChapterIndex < chapters.size - 1) {
                                val nextChapter = chapters[currentChapterIndex + 1]
                                val nextChapterId = nextChapter.id
                                val nextChapterName = nextChapter.name
                                
                                Log.d("ChapterReadActivity", "加载下一章: $nextChapterName (ID: $nextChapterId)")
                                
                                // 更新当前章节索引和ID
                                currentChapterIndex++
                                chapterId = nextChapterId
                                titleTextView.text = nextChapterName
                                
                                // 更新hasMoreChapters标志
                                hasMoreChapters = currentChapterIndex < chapters.size - 1
                                
                                comicApiService.loadChapter(
                                    nextChapterId,
                                    ComicCallback(this@ChapterReadActivity, 0),
                                    ComicCallback(this@ChapterReadActivity, 1)
                                )
                            } else {
                                // With no next entry in the list, this clears the busy flag so it
                                // does not stay set.
                                hasMoreChapters = false
                                isLoadingNext = false
                            }
                        }
                    }
                }
            }
        })
        
        imagesRecyclerView.setOnTouchListener(ImagesTouchListener(this))

        
        // 从Intent获取章节ID和名称
        // Without a non-empty chapter_id, no chapter request is made. Comic info is fetched only
        // when both the chapter id and the comic id are present.
        val initialChapterId = intent.getStringExtra("chapter_id")
        val chapterName = intent.getStringExtra("chapter_name")
        val initialComicId = intent.getStringExtra("comic_id")
        
        // 设置章节ID
        if (initialChapterId != null && initialChapterId.isNotEmpty()) {
            chapterId = initialChapterId
        }
        
        // 设置漫画ID
        if (initialComicId != null && initialComicId.isNotEmpty()) {
            comicId = initialComicId
            Log.d("ChapterReadActivity", "从Intent获取到漫画ID: $initialComicId")
        }
        
        // 显示章节名称
        titleTextView.text = chapterName
        
        // 加载章节内容
        if (initialChapterId != null && initialChapterId.isNotEmpty()) {
            loadChapter(initialChapterId)
            
            // 加载漫画信息（如果漫画ID存在）
            if (comicId.isNotEmpty()) {
                // 加载漫画基础信息
                val onChapterListLoaded = AvatarLoadCallback(1, this, initialChapterId)
                val onChapterListError = ItemFormatter(2)
                comicApiService.fetchComicInfo(comicId, onChapterListLoaded, onChapterListError)
            }
        }
        
        // 添加日志，用于调试
        Log.d("ChapterReadActivity", "显示章节: $chapterName (ID: $initialChapterId)")
        
        // 预加载广告配置
        val onConfigLoadSuccess = ComicCallback(this, 6)
        
        val onConfigLoadFailure = ComicCallback(this, 7)
        
        // 调用广告配置API
        val adConfigUrl = ApiRequestFactory.build(2, "get_rewarded_ad_config", null)
        val adConfigRequest = Request.Builder().url(adConfigUrl).build()
        
        // OkHttp runs the request on its own thread pool and delivers the outcome to the wrapping
        // callback off the main thread.
        comicApiService.client.newCall(adConfigRequest).enqueue(
            ComicResponseCallback(onConfigLoadFailure, comicApiService, onConfigLoadSuccess, 18)
        )
        
        // 预加载激励视频广告
        Log.d("ChapterReadActivity", "预加载激励视频广告 - 设置标志位")
        // The ready flag is set right away, so checkRewardedAd can post the dialog immediately
        // when there is no delay.
        rewardedReady = true
        bannerShown = false
        
        // 检查VIP状态，只有非VIP用户才加载Banner广告
        if (isVipActive()) {
            android.util.Log.d("ChapterReadActivity", "用户是有效VIP，跳过Banner广告")
        } else {
            // 加载Banner广告
            try {
                Log.d("ChapterReadActivity", "开始加载Banner广告，广告位ID: YOUR_BANNER_AD_ID")
                // Any exception here, including a missing banner container hitting the !!
                // operator, is caught and only logged, so the page still opens without a banner.
                bannerAdContainer?.visibility = View.VISIBLE
                
                val yfAdParams = YFAdBuilder.Builder()
                    .setAdId("YOUR_BANNER_AD_ID")
                    .build()
                
                YFBannerAd(yfAdParams, this, bannerAdContainer!!, BannerAdListener(this, 4))
                
                Log.d("ChapterReadActivity", "Banner广告初始化完成")
            } catch (e: Exception) {
                android.util.Log.e("ChapterReadActivity", "加载Banner广告失败: ${e.message}", e)
            }
        }
        
        delayHandler = Handler(Looper.getMainLooper())
        uiHandler = Handler(Looper.getMainLooper()) // 初始化UI更新处理器
        
        // The delay is BANNER_DELAY_MS, 3000 ms; onDestroy removes the task if it has not run yet.
        delayHandler?.postDelayed(DelayedRunnable(this, 1), BANNER_DELAY_MS)
    }
    

    
    override fun onDestroy() {
        super.onDestroy()
        // Saves the position the list holds at destruction, so the last page is kept even when the
        // scroll debounce skipped it.
        saveReadingRecord()
        // 清理UI更新处理器
        uiHandler?.removeCallbacksAndMessages(null)
        AppHolder.release("chapter_image")
        Log.d("ChapterReadActivity", "广告会在Activity销毁时自动销毁")
        delayHandler?.removeCallbacksAndMessages(null)
        uiHandler?.removeCallbacksAndMessages(null)
    }
    
    /**
     * Returning true consumes the volume key, so the system volume doesn't change while paging is
     * on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (volumeKeyPaging) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    // 向上翻页（上一页）
                    scrollPrevious()
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // 向下翻页（下一页）
                    scrollNext()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows a 1-based page: the first fully visible index plus one, or the first partly visible
     * index plus one. For example, index 3 of 20 shows "4/20". With nothing visible it shows 1, so
     * an empty chapter reads "1/0".
     */
    fun updatePageNumber() {
        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        val firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        val currentPosition = if (firstCompletelyVisible != RecyclerView.NO_POSITION) {
            firstCompletelyVisible + 1
        } else {
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            if (firstVisible != RecyclerView.NO_POSITION) firstVisible + 1 else 1
        }
        val totalPages = images.size
        pageNumberText.text = "$currentPosition/$totalPages"
    }
    
    /**
     * Stores the position computed as in updatePageNumber twice: under the per-chapter key that
     * onChapterLoaded reads back, and under the comic's latest-reading key. Each apply() writes to
     * disk asynchronously. Nothing is stored while either id is empty.
     */
    fun saveReadingRecord() {
        if (comicId.isEmpty() || chapterId.isEmpty()) {
            android.util.Log.e("ChapterReadActivity", "漫画ID或章节ID为空，无法更新阅读记录")
            return
        }

        val layoutManager = imagesRecyclerView.layoutManager as LinearLayoutManager
        val firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        val currentPosition = if (firstCompletelyVisible != RecyclerView.NO_POSITION) {
            firstCompletelyVisible + 1
        } else {
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            if (firstVisible != RecyclerView.NO_POSITION) firstVisible + 1 else 1
        }
        val totalPages = images.size

        val chapterName = titleTextView.text.toString()
        val recordKey = "reading_record_${comicId}_${chapterId}"
        // The title is escaped with JSONObject.quote. The ids and numbers are inserted as they
        // are, and the timestamp is in epoch milliseconds.
        val recordJson = """{"comicId":"$comicId","chapterId":"$chapterId","chapterName":${JSONObject.quote(chapterName)},"currentPage":$currentPosition,"totalPages":$totalPages,"timestamp":${System.currentTimeMillis()}}"""
        sharedPreferencesManager.editor.putString(recordKey, recordJson).apply()
        sharedPreferencesManager.editor.putString(
            "comic_latest_reading_$comicId",
            """{"comicId":"$comicId","chapterId":"$chapterId","chapterName":${JSONObject.quote(chapterName)},"currentPage":$currentPosition,"totalPages":$totalPages,"timestamp":${System.currentTimeMillis()}}"""
        ).apply()
        android.util.Log.d("ChapterReadActivity", "本地阅读记录更新成功，页码: $currentPosition/$totalPages")

        // The server copy is sent only for a logged-in user with a non-empty uid and token. It
        // carries the same 1-based page and page total as the local record.
        if (sharedPreferencesManager.isLoggedIn()) {
            val uid = sharedPreferencesManager.getUserId()
            val token = sharedPreferencesManager.getUserToken()
            if (uid != null && uid.isNotEmpty() && token != null && token.isNotEmpty()) {
                val recordUrl = ApiRequestFactory.build(4, "add_read_record", mapOf(
                    "user_id" to uid,
                    "user_token" to token,
                    "type" to "comic",
                    "did" to comicId,
                    "cid" to chapterId,
                    "page" to currentPosition.toString(),
                    "total_pages" to totalPages.toString()
                ))
                android.util.Log.d("ComicApiService", "请求URL: $recordUrl")


                val recordRequest = Request.Builder().url(recordUrl).build()
                val recordRequestCallback = ComicResponseCallback(
                    ItemFormatter(1),
                    comicApiService,
                    RecordCallback(currentPosition, totalPages),
                    1
                )
                
                comicApiService.client.newCall(recordRequest).enqueue(recordRequestCallback)
            }
        }
    }
    

}
