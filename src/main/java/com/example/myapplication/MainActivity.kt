/*
 * Runs the home screen. One pull-to-refresh grid holds the banner, category row, hot and recent
 * sections; next to it, a strip of tags drives a ViewPager2 of per-tag grids. loadHome sends three
 * requests and counts their answers down in homeLoads. loadCategories builds the strip, and each
 * tag keeps its own ComicAdapter and next page in a TagItem. Only one tag request runs at a time:
 * isTagLoadingMore guards it, pendingTag names the tag in flight, and TagComicsCallback routes the
 * answer. A main-looper Handler runs the banner ticker and the scroll check.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import callbacks.TagComicsCallback
import com.bd.tool.R
import com.example.myapplication.adapter.ComicAdapter
import com.example.myapplication.adapter.HomeAdapter
import d3.ImageLoader
import h2.ComicApiService
import h2.ComicResponseCallback
import j2.AppHolder
import model.Comic
import network.ApiRequestFactory
import okhttp3.Request
import org.json.JSONObject

/**
 * Home screen: banner, category row, hot and recent sections in one grid; the tag strip whose child 0
 * stands for that grid and child n for page n - 1 of the tag pager; drawer and bottom navigation.
 */
class MainActivity : AppCompatActivity() {
    /**
     * One service instance serves every request on this screen, the update check included.
     */
    val comicApiService = ComicApiService()
    lateinit var homeAdapter: HomeAdapter
    lateinit var mainContentView: View
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var tagSwipeRefreshLayout: SwipeRefreshLayout
    var tagLoadingView: View? = null
    lateinit var tagsScrollView: HorizontalScrollView
    lateinit var tagsContainer: LinearLayout
    lateinit var tagsIndicator: View
    lateinit var tagComicViewPager: ViewPager2
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navItems: List<LinearLayout>

    /**
     * bannerTicker advances from this page, and fillBannerIndicator highlights it again after each
     * rebuild.
     */
    var currentBannerPage = 0
    /** Tag child selected in the strip; 0 = the home grid. */
    var currentTagIndex = 0
    /** Tag of the page shown ("" on the home grid) and the tag of the request in flight. */
    var currentTag = ""
    var pendingTag = ""
    var lastScrollTimeMillis = 0L
    val scrollCooldownMillis = 300L
    var isHomeLoadRequested = false
    var isTagLoadingMore = false
    var isPageDragging = false
    /** True would keep both grids' scrolling from switching pull to refresh on and off. */
    val isSwipeDisabled = false
    /** While the home grid refreshes, its scrolling leaves pull to refresh alone. */
    val isUiLocked get() = swipeRefreshLayout.isRefreshing
    /** True would let the pager move the indicator while the home grid is selected. */
    val allowIndicatorUpdate = false
    /** Set while the indicator is placed under the selected child, the home one included. */
    var forceIndicatorUpdate = false
    /** True would hold the indicator still. */
    val suppressIndicatorUpdate = false
    /**
     * Number of comics asked for in each tag page request.
     */
    val pageSize = 12
    /** Next page to load for the tag shown. */
    val page get() = tagItems.firstOrNull { it.tag == currentTag }?.page ?: 1
    val tagItems = mutableListOf<TagItem>()
    /**
     * Runs on the main looper, so the banner ticker and the scroll check touch views on the UI
     * thread; onPause removes the ticker from it.
     */
    val scrollHandler = Handler(Looper.getMainLooper())
    /** Runs once scrolling has settled: resumes the home covers paused when it began. */
    val scrollCheckRunnable = Runnable {
        isHomeLoadRequested = false
        AppHolder.dispatcher.handler.run { sendMessage(obtainMessage(12, "home_comic")) }
    }

    private val tagPageCallback = TagPageChangeCallback(this)
    private var banners: List<Comic> = emptyList()
    private var bannerPager: ViewPager2? = null
    private var bannerIndicator: LinearLayout? = null
    private val bannerCallback = BannerPageCallback(this)
    /** Turns the banner to its next page every 3 s while the screen shows. */
    private val bannerTicker = object : Runnable {
        override fun run() {
            // With 3 banners on page 2, the next page is (2 + 1) % 3 = 0, so it wraps to the
            // first. With one banner or none the pager is left alone, but the ticker still
            // reschedules itself.
            if (banners.size > 1) bannerPager?.currentItem = (currentBannerPage + 1) % banners.size
            scrollHandler.postDelayed(this, 3000)
        }
    }
    /**
     * Home requests still unanswered. loadHome sets it to 3, and homeLoaded takes one off per
     * answer.
     */
    private var homeLoads = 0

    /** One tag of the strip with its grid page; [page] is the next page to load. */
    inner class TagItem(val tag: String, val name: String) {
        var page = 1
        /** Its covers load as "tag_comic", which TagPageChangeCallback pauses while the pager settles. */
        val adapter = ComicAdapter(mutableListOf()) { openComic(it.id) }.apply { loadTag = "tag_comic" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        mainContentView = findViewById(R.id.main_content)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        tagSwipeRefreshLayout = findViewById(R.id.tag_swipe_refresh_layout)
        tagLoadingView = findViewById(R.id.tag_loading_view)
        tagsScrollView = findViewById(R.id.tags_scroll_view)
        tagsContainer = findViewById(R.id.tags_container)
        tagsIndicator = findViewById(R.id.tags_indicator)
        tagComicViewPager = findViewById(R.id.tag_comic_viewpager)
        drawerLayout.addDrawerListener(MainDrawerListener(this))

        // bannerBinder takes the pager and indicator that HomeAdapter passes in, and
        // bannerDetacher unregisters bannerCallback from the last bound pager.
        homeAdapter = HomeAdapter(::openComic, ::openCategory)
        homeAdapter.bannerBinder = { pager, indicator, _ -> bindBanner(pager, indicator) }
        homeAdapter.bannerDetacher = { bannerPager?.unregisterOnPageChangeCallback(bannerCallback) }
        findViewById<RecyclerView>(R.id.home_recycler_view).apply {
            // Three-column grid; the span lookup sets how many columns each home row takes.
            layoutManager = GridLayoutManager(this@MainActivity, 3).apply { spanSizeLookup = ComicSpanSizeLookup(this@MainActivity) }
            adapter = homeAdapter
            addItemDecoration(ComicItemDecoration())
            addOnScrollListener(ComicScrollListener(this@MainActivity))
        }
        // The rows are first built from empty sections; loadHome's answers then replace or rebuild
        // them.
        homeAdapter.buildItems()
        swipeRefreshLayout.setOnRefreshListener { loadHome() }

        // Each page of the tag pager is a bare three-column RecyclerView. Binding only swaps in
        // that tag's ComicAdapter, so a tag's loaded comics survive when pages are recycled.
        tagComicViewPager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = tagItems.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
                RecyclerView(this@MainActivity).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    layoutManager = GridLayoutManager(this@MainActivity, 3)
                    addItemDecoration(TagItemDecoration())
                    addOnScrollListener(TagComicScrollListener(this@MainActivity))
                }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as RecyclerView).adapter = tagItems[position].adapter
            }
        }
        tagComicViewPager.registerOnPageChangeCallback(tagPageCallback)
        // Pull to refresh restarts the shown tag from page 1. If no TagItem matches currentTag, or
        // a request is already running, it only stops the spinner.
        tagSwipeRefreshLayout.setOnRefreshListener {
            val item = tagItems.firstOrNull { it.tag == currentTag }
            if (item == null || isTagLoadingMore) {
                tagSwipeRefreshLayout.isRefreshing = false
            } else {
                item.page = 1
                requestTag(item)
            }
        }

        findViewById<View>(R.id.btn_drawer).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        findViewById<View>(R.id.btn_search).setOnClickListener { open(SearchActivity::class.java) }
        findViewById<View>(R.id.drawer_history).setOnClickListener { open(ReadingHistoryActivity::class.java) }
        findViewById<View>(R.id.drawer_works).setOnClickListener { open(PublishComicActivity::class.java) }
        findViewById<View>(R.id.drawer_author).setOnClickListener { open(CertifiedAuthorActivity::class.java) }
        findViewById<View>(R.id.drawer_update).setOnClickListener { checkUpdate() }
        // The order matters: onResume marks index 0 (home) as selected, and indexes 1 to 3 open
        // bookshelf, circle and profile.
        navItems = listOf(R.id.nav_item_home, R.id.nav_item_bookshelf, R.id.nav_item_circle, R.id.nav_item_my).map { findViewById<LinearLayout>(it) }
        navItems[1].setOnClickListener { open(BookshelfActivity::class.java) }
        navItems[2].setOnClickListener { open(CircleActivity::class.java) }
        navItems[3].setOnClickListener { open(UserProfileActivity::class.java) }

        // At first the strip shows only the home child. The categories answer rebuilds it with one
        // TagItem per tag; a failure only shows a toast.
        showTags(emptyList())
        loadHome()
        comicApiService.loadCategories({ _, tags -> showTags(tags.map { TagItem(it.id, it.name) }) }, { showError(it.message) })
    }

    override fun onResume() {
        super.onResume()
        navItems.forEachIndexed { i, item -> item.isSelected = i == 0 }
        // Paired with removeCallbacks in onPause, so the ticker runs only while the screen is in
        // the foreground.
        scrollHandler.postDelayed(bannerTicker, 3000)
    }

    override fun onPause() {
        super.onPause()
        scrollHandler.removeCallbacks(bannerTicker)
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    private fun openComic(comicId: String) = startActivity(Intent(this, ComicDetailActivity::class.java).putExtra("comic_id", comicId))

    /** The category row: 0 categories, 1 rankings, 2 newest, 3 hottest. */
    private fun openCategory(index: Int) = when (index) {
        0 -> open(CategoryActivity::class.java)
        1 -> open(RankingActivity::class.java)
        else -> startActivity(Intent(this, ComicListActivity::class.java).putExtra("list_type", if (index == 2) "recent" else "hottest"))
    }

    private fun showError(msg: String?) = Toast.makeText(this, "加载失败: $msg", Toast.LENGTH_SHORT).show()

    /** Banner, hot and recent sections; pull to refresh ends when all three have answered. */
    private fun loadHome() {
        // The count is set before the requests go out, and each answer, success or error, counts
        // down once.
        homeLoads = 3
        comicApiService.fetchHomeData({ banners = it; bannerPager?.adapter?.notifyDataSetChanged(); fillBannerIndicator(); homeLoaded() },
            { showError(it); homeLoaded() })
        // Each section asks for 6 comics. A success counts down through showSection, a failure
        // directly.
        comicApiService.loadHottestComics(6, { showSection(true, it) }, { showError(it); homeLoaded() })
        comicApiService.loadRecentComics(6, { showSection(false, it) }, { showError(it); homeLoaded() })
    }

    private fun homeLoaded() {
        // Three answers take homeLoads from 3 to 0, and the spinner stops on the last one.
        if (--homeLoads <= 0) swipeRefreshLayout.isRefreshing = false
    }

    /** A section of unchanged size is replaced in place; otherwise the list is rebuilt. */
    private fun showSection(hot: Boolean, comics: List<Comic>) {
        // sameSize needs a non-empty answer of the section's current size, such as 6 hot comics
        // replacing 6. An empty answer always rebuilds.
        val sameSize = comics.isNotEmpty() && comics.size == (if (hot) homeAdapter.hotComics else homeAdapter.recentComics).size
        if (hot) homeAdapter.hotComics = comics else homeAdapter.recentComics = comics
        if (sameSize) {
            homeAdapter.updateSection(hot)
            // Rows 0 and 1 stay as they are; every row from position 2 to the end is rebound.
            homeAdapter.notifyItemRangeChanged(2, homeAdapter.itemCount - 2)
        } else {
            homeAdapter.buildItems()
        }
        homeLoaded()
    }

    private fun bindBanner(pager: ViewPager2, indicator: LinearLayout) {
        bannerPager = pager
        bannerIndicator = indicator
        // The adapter is created only on the first bind, and it always reads the current banners
        // list, so a rebound banner row shows fresh data.
        if (pager.adapter == null) pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = banners.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
                ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val comic = banners[position]
                holder.itemView.setOnClickListener { openComic(comic.id) }
                ImageLoader.load(comic.coverUrl).placeholder(R.drawable.comic_cover_loading).into(holder.itemView as ImageView)
            }
        }
        pager.registerOnPageChangeCallback(bannerCallback)
        fillBannerIndicator()
    }

    /** The indicator holds the banner title, then one dot per banner. */
    private fun fillBannerIndicator() {
        val indicator = bannerIndicator ?: return
        indicator.removeAllViews()
        // The range is inclusive: child 0 holds the title and children 1 to n the dots, so 3
        // banners give 4 children.
        for (i in 0..banners.size) {
            indicator.addView(TextView(this).apply { text = if (i == 0) "" else " ●"; setTextColor(Color.WHITE) })
        }
        updateBannerIndicator(currentBannerPage)
        updateBannerTitle(currentBannerPage)
    }

    fun updateBannerIndicator(position: Int) {
        val indicator = bannerIndicator ?: return
        for (i in 1 until indicator.childCount) {
            (indicator.getChildAt(i) as TextView).setTextColor(if (i - 1 == position) Color.WHITE else 0x80FFFFFF.toInt())
        }
    }

    fun updateBannerTitle(position: Int) {
        (bannerIndicator?.getChildAt(0) as? TextView)?.text = banners.getOrNull(position)?.title
    }

    /** Rebuilds the strip: child 0 the home grid, then one child per tag. */
    private fun showTags(items: List<TagItem>) {
        // The pager adapter reads tagItems, so the list is replaced before the adapter is
        // notified.
        tagItems.clear()
        tagItems.addAll(items)
        tagComicViewPager.adapter?.notifyDataSetChanged()
        tagsContainer.removeAllViews()
        (listOf("推荐") + items.map { it.name }).forEachIndexed { i, name ->
            val tab = LinearLayout(this).apply {
                setPadding(24, 16, 24, 16)
                addView(TextView(this@MainActivity).apply { text = name; textSize = 16f })
                setOnClickListener { onTagClick(i) }
            }
            tagsContainer.addView(tab)
            // currentTagIndex survives the rebuild, so the previously selected child stays
            // highlighted if it still exists.
            if (i == currentTagIndex) selectTag(tab) else deselectTag(tab)
        }
        // Posted so that placement runs after the new children have been added and laid out.
        tagsContainer.post { placeIndicator() }
    }

    fun selectTag(tab: LinearLayout) = (tab.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this, R.color.purple_500))

    fun deselectTag(tab: LinearLayout) = (tab.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

    /** Puts the indicator under the selected child, as the pager callback does while swiping. */
    private fun placeIndicator() {
        forceIndicatorUpdate = true
        // The strip index maps to pager page currentTagIndex - 1, with no scroll offset. Strip
        // index 3 becomes page 2, and the home child gives -1.
        tagPageCallback.onPageScrolled(currentTagIndex - 1, 0f, 0)
        forceIndicatorUpdate = false
    }

    private fun onTagClick(index: Int) {
        (tagsContainer.getChildAt(currentTagIndex) as? LinearLayout)?.let(::deselectTag)
        selectTag(tagsContainer.getChildAt(index) as LinearLayout)
        currentTagIndex = index
        // Only one refresh layout is visible at a time: the home grid's for index 0, the tag
        // pager's otherwise.
        swipeRefreshLayout.visibility = if (index == 0) View.VISIBLE else View.GONE
        tagSwipeRefreshLayout.visibility = if (index == 0) View.GONE else View.VISIBLE
        if (index == 0) {
            currentTag = ""
        } else {
            // Without animation, the pager jumps straight to the tag's page.
            tagComicViewPager.setCurrentItem(index - 1, false)
            loadTag(tagItems[index - 1])
        }
        placeIndicator()
    }

    /** Shows [item]'s tag; its first page is requested unless loaded already or another request runs. */
    fun loadTag(item: TagItem) {
        currentTag = item.tag
        // Only a tag still at page 1 with no comics is requested. If another request is running,
        // showTagComics loads this tag afterwards, because currentTag now names it.
        if (item.page == 1 && item.adapter.itemCount == 0 && !isTagLoadingMore) requestTag(item)
    }

    private fun requestTag(item: TagItem) {
        // This marks the single request in flight; endTagLoad clears it on either answer.
        isTagLoadingMore = true
        pendingTag = item.tag
        tagLoadingView?.visibility = View.VISIBLE
        // The item's next page is requested, so a refresh (page reset to 1) and a page load share
        // this path.
        comicApiService.fetchComics(item.tag, item.page, pageSize, TagComicsCallback(this, 8), TagComicsCallback(this, 11))
    }

    private fun endTagLoad() {
        isTagLoadingMore = false
        tagLoadingView?.visibility = View.GONE
        tagSwipeRefreshLayout.isRefreshing = false
    }

    /** A page for [pendingTag]: page 1 replaces its grid, later pages append. Then the tag shown, if another, loads. */
    fun showTagComics(comics: List<Comic>) {
        endTagLoad()
        // The page belongs to the tag it was requested for, which may no longer be the one shown.
        // If that tag has left the strip, the page is dropped.
        val item = tagItems.firstOrNull { it.tag == pendingTag } ?: return
        if (item.page == 1) item.adapter.setComics(comics) else item.adapter.addComics(comics)
        // An empty page leaves the counter alone. After page 3 comes back empty, the next request
        // asks for page 3 again.
        if (comics.isNotEmpty()) item.page++
        if (pendingTag != currentTag) tagItems.firstOrNull { it.tag == currentTag }?.let(::loadTag)
    }

    fun showTagError(msg: String) {
        endTagLoad()
        showError(msg)
    }

    /** Asks the server for the newest version; a newer one than installed opens the update screen. */
    private fun checkUpdate() {
        // If versionName is null, the installed version counts as an empty string.
        val installed = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val url = ApiRequestFactory.build(4, "check_app_version", mapOf("version" to installed))
        // Errors show through showError, and the data lambda receives the parsed data object.
        comicApiService.client.newCall(Request.Builder().url(url).build()).enqueue(ComicResponseCallback<JSONObject>({ showError(it) }, comicApiService, { d ->
            val version = d.optString("version")
            if (isNewer(version, installed)) {
                startActivity(Intent(this, AppUpdateActivity::class.java).putExtra("version", version)
                    .putExtra("download_url", d.optString("download_url")).putExtra("force_update", d.optBoolean("force_update"))
                    .putExtra("update_content", d.optString("update_content")))
            } else {
                Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }, 18))
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"). */
    private fun isNewer(server: String, local: String): Boolean {
        // A part that is not a number counts as 0, and so does a missing part, so "1.2" equals
        // "1.2.0".
        val s = server.split('.').map { it.toIntOrNull() ?: 0 }
        val l = local.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(s.size, l.size)) {
            val d = s.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            // The first part that differs decides. For "1.10" against "1.9", 10 - 9 = 1 > 0, so
            // the server's version is newer; if all parts are equal the result is false.
            if (d != 0) return d > 0
        }
        return false
    }
}
