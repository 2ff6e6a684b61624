/*
 * Turns two comic lists into a flat row list for a home-screen RecyclerView and binds each row.
 * buildItems rebuilds the rows and records where each comic section starts and how many comics it
 * has. getItemId, updateSection and the click listener all rely on those records. Comic covers
 * load through ImageLoader unless loading is paused; resuming reloads them through a payload
 * rather than a full rebind. The banner row is not bound in onBindViewHolder: its content is
 * pushed in on attach through caller-supplied callbacks and a cached bitmap or color.
 */
package com.example.myapplication.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bd.tool.R
import com.squareup.picasso.Picasso
import d3.ImageLoader
import f2.BannerItem
import f2.CategoryItem
import f2.ComicData
import f2.HomeItem
import f2.SectionTitle
import model.Comic
import util.ComicLayoutHelper
import util.CoverUrlResolver

/**
 * Home list adapter: banner at position 0, category row at 1, then an optional titled section of
 * hot comics and one of recent comics. Stable ids are enabled, so each row's id must depend only
 * on its content and section.
 */
class HomeAdapter(
    private val onComicClick: (String) -> Unit,
    private val onCategoryClick: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes. Each item's type must be one of these, because getItemViewType returns
     * item.type unchanged and onCreateViewHolder throws on any other value.
     */
    companion object {
        private const val TYPE_BANNER = 0
        private const val TYPE_CATEGORY = 1
        private const val TYPE_SECTION_TITLE = 2
        private const val TYPE_COMIC_GRID = 3

        /**
         * Payload strings for partial rebinds. The payload overload of onBindViewHolder compares
         * against these and ignores any other value.
         */
        private const val payloadLoadImage = "load_image"
        private const val payloadUpdateDescription = "update_description"
        private const val payloadUpdateComic = "update_comic"

        /**
         * The banner and category rows get fixed ids. Section titles and comics derive theirs from
         * a hash of the title or comic id, combined with the view type; a comic row also carries
         * its section, so a comic in both sections is two rows.
         */
        private const val bannerId = 0L
        private const val categoryId = 1L
        /**
         * hashShift places the view type at bit 32 and up, above the 32-bit comic hash, and
         * recentSectionBit sits at bit 40. Example: a recent-section comic whose id hashes to 5
         * gets 5 or (3 shl 32) or (1 shl 40) = 1112396529669.
         */
        private const val hashShift = 32
        private const val recentSectionBit = 1L shl 40
    }

    /**
     * Rows in display order, so an adapter position indexes straight into this list. Only
     * buildItems rebuilds it; updateSection rewrites it in place.
     */
    private val items = mutableListOf<HomeItem>()
    /**
     * These inputs are read only by buildItems and updateSection, so assigning them changes
     * nothing on screen until one of those runs.
     */
    var hotComics: List<Comic> = emptyList()
    var recentComics: List<Comic> = emptyList()

    // While true, comic covers show only the placeholder instead of being loaded
    private var imageLoadingPaused = false
    var showDescription = true
    /**
     * Cover size in pixels, computed when the first comic holder is created. A value of 0 means
     * unknown, and loadCover then skips the resize.
     */
    private var coverWidth = 0
    private var coverHeight = 0
    /**
     * These record the position of each section's first comic and its comic count, or -1 and 0
     * when the section is absent. Example: with 4 hot comics, rows 0 to 2 are the banner, category
     * and hot title. That gives hotStartIndex 3, puts the recent title at row 7 and makes
     * recentStartIndex 8.
     */
    private var hotStartIndex = -1
    private var hotCount = 0
    private var recentStartIndex = -1
    private var recentCount = 0

    /**
     * One listener is shared by all comic rows. It finds the holder through the view tag set in
     * onBindViewHolder. getOrNull drops clicks while the holder has no adapter position (-1) or
     * points past the list, and rows that are not comics are ignored.
     */
    private val itemClickListener = View.OnClickListener { view ->
        val holder = view.tag as? ComicViewHolder ?: return@OnClickListener
        val comic = (items.getOrNull(holder.bindingAdapterPosition) as? ComicData)?.comic ?: return@OnClickListener
        onComicClick(comic.id)
    }

    /**
     * Holds the banner holder only while it is attached, so setBannerBitmap can update it live.
     */
    private var bannerHolder: BannerViewHolder? = null
    /**
     * Both callbacks are supplied by the owner. bannerBinder runs on every banner attach with its
     * pager, indicator and background; bannerDetacher runs on every detach.
     */
    var bannerBinder: ((ViewPager2, LinearLayout, ImageView?) -> Unit)? = null
    var bannerDetacher: (() -> Unit)? = null
    private var bannerBitmap: Bitmap? = null
    /**
     * When this is non-null, onViewAttachedToWindow shows this color instead of bannerBitmap;
     * setBannerBitmap resets it to null.
     */
    var bannerColor: Int? = null

    init {
        // With stable ids on, getItemId must give each row a distinct id.
        setHasStableIds(true)
    }

    /**
     * Pausing only flips the flag, so rows bound afterwards show the placeholder. Resuming sends
     * the load_image payload to every comic row, so covers load without rebinding the text.
     * Passing the current value does nothing.
     */
    fun setImageLoadingPaused(paused: Boolean) {
        if (imageLoadingPaused == paused) {
            return
        }
        imageLoadingPaused = paused
        if (paused) {
            return
        }
        for (i in items.indices) {
            if (items[i].type == TYPE_COMIC_GRID) {
                notifyItemChanged(i, payloadLoadImage)
            }
        }
    }

    /** Turns cover loading on (true) or off; the inverse of setImageLoadingPaused. */
    fun setLoadImages(load: Boolean) = setImageLoadingPaused(!load)

    /**
     * Clearing bannerColor makes later attaches show this bitmap, and an attached banner updates
     * at once.
     */
    fun setBannerBitmap(bitmap: Bitmap?) {
        bannerBitmap = bitmap
        bannerColor = null
        bannerHolder?.backgroundImage?.setImageBitmap(bitmap)
    }

    /**
     * The list always starts with the banner and category rows. A section with no comics gets
     * neither a title nor rows, and its start stays -1. The method ends with a full
     * notifyDataSetChanged.
     */
    fun buildItems() {
        items.clear()
        items.add(BannerItem)
        items.add(CategoryItem)

        hotStartIndex = -1
        hotCount = 0
        recentStartIndex = -1
        recentCount = 0

        if (hotComics.isNotEmpty()) {
            items.add(SectionTitle("热门推荐"))
            // The start is taken after the title is added, so it points at the first comic rather
            // than the title.
            hotStartIndex = items.size
            hotCount = hotComics.size
            for (comic in hotComics) {
                items.add(ComicData(comic))
            }
        }

        if (recentComics.isNotEmpty()) {
            items.add(SectionTitle("最近更新"))
            recentStartIndex = items.size
            recentCount = recentComics.size
            for (comic in recentComics) {
                items.add(ComicData(comic))
            }
        }

        notifyDataSetChanged()
    }

    // Replaces the section's items in place when its size is unchanged; does not notify
    fun updateSection(hot: Boolean) {
        // A section is rewritten only when its new size equals the count recorded by buildItems,
        // so every other row keeps its position. A size change needs buildItems instead.
        val comics = if (hot) hotComics else recentComics
        val startIndex = if (hot) hotStartIndex else recentStartIndex
        val count = if (hot) hotCount else recentCount
        if (startIndex < 0 || comics.isEmpty() || count != comics.size) {
            return
        }
        for (i in comics.indices) {
            items[startIndex + i] = ComicData(comics[i])
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    /**
     * The first two rows have fixed ids. A comic row at or after recentStartIndex counts as
     * recent, so the same comic id gives different ids in the two sections. When there is no
     * recent section, the -1 start matches no position.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = items[position]) {
            BannerItem -> bannerId
            CategoryItem -> categoryId
            is SectionTitle -> item.title.hashCode().toLong() or (TYPE_SECTION_TITLE.toLong() shl hashShift)
            is ComicData -> (item.comic.id.hashCode().toLong() and 0xFFFFFFFFL) or (TYPE_COMIC_GRID.toLong() shl hashShift) or
                (if (recentStartIndex in 0..position) recentSectionBit else 0L)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_BANNER -> {
                BannerViewHolder(inflater.inflate(R.layout.item_home_banner, parent, false))
            }
            TYPE_CATEGORY -> {
                CategoryViewHolder(inflater.inflate(R.layout.item_home_category, parent, false)).apply {
                    setupCategoryListeners(onCategoryClick)
                }
            }
            TYPE_SECTION_TITLE -> {
                SectionTitleViewHolder(inflater.inflate(R.layout.item_home_section_title, parent, false))
            }
            TYPE_COMIC_GRID -> {
                // The size is computed from the first parent's context and reused for every later
                // comic row.
                if (coverWidth == 0 || coverHeight == 0) {
                    val (width, height) = ComicLayoutHelper.calculateCoverSize(parent.context)
                    coverWidth = width
                    coverHeight = height
                }
                ComicViewHolder(inflater.inflate(R.layout.item_comic, parent, false)).apply {
                    // The listener resolves the comic at click time, so rebinding a holder to
                    // another comic needs no new listener.
                    itemView.setOnClickListener(itemClickListener)
                }
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The banner is filled on attach, not here. The category row has no branch because its
        // listeners are set at creation.
        when (holder) {
            is BannerViewHolder -> Unit
            is SectionTitleViewHolder -> {
                val title = (items[position] as SectionTitle).title
                holder.titleText.text = title
            }
            is ComicViewHolder -> {
                val comic = (items[position] as ComicData).comic
                holder.bind(
                    comic = comic,
                    position = position,
                    showDescription = showDescription,
                    imageLoadingPaused = imageLoadingPaused,
                    coverWidth = coverWidth,
                    coverHeight = coverHeight
                )
                // The tag lets itemClickListener get from the clicked view back to this holder.
                holder.itemView.tag = holder
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payload means a full bind. Several payloads can arrive together, and each is applied
        // in order.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        for (payload in payloads) {
            when (payload) {
                payloadLoadImage -> {
                    if (holder is ComicViewHolder) {
                        val comic = (items[position] as ComicData).comic
                        // loadCover skips the request if the holder is now bound to a different
                        // comic than this position holds.
                        holder.loadCover(comic, position, coverWidth, coverHeight)
                    }
                }
                payloadUpdateDescription -> {
                    if (holder is ComicViewHolder) {
                        // Only visibility changes here; the text from the last full bind stays.
                        holder.descriptionText.visibility = if (showDescription) View.VISIBLE else View.GONE
                    }
                }
                payloadUpdateComic -> {
                    if (holder is ComicViewHolder) {
                        val comic = (items[position] as ComicData).comic
                        holder.bind(
                            comic = comic,
                            position = position,
                            showDescription = showDescription,
                            imageLoadingPaused = imageLoadingPaused,
                            coverWidth = coverWidth,
                            coverHeight = coverHeight
                        )
                        holder.itemView.tag = holder
                    }
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is BannerViewHolder) {
            val background = holder.backgroundImage
            bannerHolder = holder
            // bannerBinder runs on every attach, not once per holder.
            bannerBinder?.invoke(holder.viewPager, holder.indicator, background)
            bannerBitmap?.let { background.setImageBitmap(it) }
            // A color takes precedence over the bitmap: the image is cleared and the background
            // painted instead.
            bannerColor?.let { color ->
                background.setImageBitmap(null)
                background.setBackgroundColor(color)
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is BannerViewHolder) {
            bannerDetacher?.invoke()
            // Dropping the reference keeps setBannerBitmap from touching a detached view.
            bannerHolder = null
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ComicViewHolder) {
            // This cancels any pending load so a late result cannot land on the reused view, then
            // shows the placeholder.
            ImageLoader.clear(holder.coverImage)
            holder.coverImage.setImageResource(R.drawable.comic_cover_loading)
        }
    }

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewPager: ViewPager2 = view.findViewById(R.id.banner_viewpager)
        val indicator: LinearLayout = view.findViewById(R.id.banner_indicator)
        val backgroundImage: ImageView = view.findViewById(R.id.top_background)

        init {
            // The holder is never returned to the pool, so the banner view and whatever
            // bannerBinder set up on it are kept.
            setIsRecyclable(false)
        }
    }

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each button reports a fixed index to the callback: 0, 1, 2 and 3 for the category,
         * ranking, new-comic and hottest buttons.
         */
        fun setupCategoryListeners(onCategoryClick: (Int) -> Unit) {
            itemView.findViewById<LinearLayout>(R.id.category_button).setOnClickListener {
                onCategoryClick(0)
            }
            itemView.findViewById<LinearLayout>(R.id.ranking_button).setOnClickListener {
                onCategoryClick(1)
            }
            itemView.findViewById<LinearLayout>(R.id.new_comic_button).setOnClickListener {
                onCategoryClick(2)
            }
            itemView.findViewById<LinearLayout>(R.id.hottest_button).setOnClickListener {
                onCategoryClick(3)
            }
        }
    }

    class SectionTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.section_title)
    }

    class ComicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView = view.findViewById(R.id.comic_cover_image)
        val titleText: TextView = view.findViewById(R.id.comic_title)
        val authorText: TextView = view.findViewById(R.id.comic_author)
        val descriptionText: TextView = view.findViewById(R.id.comic_description)
        
        /**
         * This is the comic id from the last bind. loadCover compares against it, so a request for
         * any other comic is dropped.
         */
        private var boundComicId: String? = null

        fun bind(
            comic: Comic,
            position: Int,
            showDescription: Boolean,
            imageLoadingPaused: Boolean,
            coverWidth: Int,
            coverHeight: Int
        ) {
            boundComicId = comic.id
            titleText.text = comic.title
            // An empty author or description falls back to fixed text.
            authorText.text = comic.author.takeIf { it.isNotEmpty() } ?: "未知作者"
            descriptionText.text = comic.description.takeIf { it.isNotEmpty() } ?: "暂无简介"
            descriptionText.visibility = if (showDescription) View.VISIBLE else View.GONE

            // While paused no request is made; resuming later reaches loadCover through the
            // load_image payload.
            if (imageLoadingPaused) {
                coverImage.setImageResource(R.drawable.comic_cover_loading)
            } else {
                loadCover(comic, position, coverWidth, coverHeight)
            }
        }

        fun loadCover(comic: Comic, position: Int, coverWidth: Int, coverHeight: Int) {
            if (boundComicId != comic.id) {
                return
            }
            // The priority uses the adapter position. Rows 0 to 5 include the banner, category and
            // a title row, so in either layout only the first three comics get HIGH. The stable
            // key is the comic id, so the cache entry does not depend on the resolved URL. RGB_565
            // stores 2 bytes per pixel instead of 4.
            val url = CoverUrlResolver.resolve(comic.coverUrl)
            ImageLoader
                .load(url)
                .tag("home_comic")
                .format(Bitmap.Config.RGB_565)
                .priority(if (position < 6) Picasso.Priority.HIGH else Picasso.Priority.NORMAL)
                .stableKey(comic.id)
                .placeholder(R.drawable.comic_cover_loading)
                .error(R.drawable.comic_cover_loading)
                .apply {
                    // Resize, center crop and skipping the memory cache apply only once the cover
                    // size is known.
                    if (coverWidth > 0 && coverHeight > 0) {
                        resize(coverWidth, coverHeight)
                        centerCrop()
                        skipMemoryCache()
                    }
                }
                .into(coverImage)
        }
    }

}
