/*
 * Backs a RecyclerView of comics in a vertical or horizontal item layout. Its mutable list is
 * extended in place by addComics and swapped out through a DiffUtil diff by replaceComics, and the
 * ids set is kept in step on both paths. Stable item ids come from each comic's id. Each cover
 * goes through ImageLoader with a shared tag, a priority by position, and a size computed once
 * from ComicLayoutHelper when the first holder is created. A "load_image" payload reloads only the
 * cover, while a full bind resets the whole row first.
 */
package com.example.myapplication.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import callback.ComicDiffCallback
import com.bd.tool.R
import com.squareup.picasso.Picasso
import d3.ImageLoader
import model.Comic
import util.ComicLayoutHelper
import util.CoverUrlResolver

class ComicAdapter(
    val comics: MutableList<Comic>,
    var showDescription: Boolean = true,
    isHorizontal: Boolean = false,
    val onItemClick: (Comic) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val horizontal = isHorizontal
    /**
     * Holds the ids of comics in insertion order; a repeated id is stored once, so its size can be
     * smaller than comics.size.
     */
    val ids = LinkedHashSet<String>()
    init {
        ids.addAll(comics.map { it.id })
        setHasStableIds(true)
    }
    // 增量追加，保持顺序，更新ID集合，并局部刷新
    fun addComics(newData: List<Comic>) {
        val oldSize = comics.size
        comics.addAll(newData)
        ids.addAll(newData.map { it.id })
        // Example: 20 comics plus 10 new ones notify an insertion of 10 items starting at position
        // 20; an empty list notifies a range of 0.
        notifyItemRangeInserted(oldSize, newData.size)
    }
    fun replaceComics(newData: List<Comic>) {
        // The diff is computed while comics still holds the old items. dispatchUpdatesTo runs only
        // after the swap, so the notified adapter already reports the new ones.
        val diff = DiffUtil.calculateDiff(ComicDiffCallback(comics, newData))
        // 更新id集合与数据
        ids.clear(); ids.addAll(newData.map { it.id }.toSet())
        comics.clear(); comics.addAll(newData)
        diff.dispatchUpdatesTo(this)
    }
    fun setComics(newData: List<Comic>) = replaceComics(newData)
    /** The same set as ids. */
    val loadedIds get() = ids
    /** Ids whose cover has loaded; CoverLoadCallback adds them. */
    val displayedIds = HashSet<String>()
    /** The group its cover loads are filed under, paused and resumed by AppHolder's dispatcher. */
    var loadTag = "ComicAdapter"

    val itemMap = LinkedHashMap<RecyclerView.ViewHolder, Any>()
    var cellWidth = 0
    var cellHeight = 0

    override fun getItemCount() = comics.size
    /**
     * The comic id's hashCode is widened to Long, so a comic keeps the same item id across
     * addComics and replaceComics, as stable ids expect.
     */
    override fun getItemId(position: Int): Long = comics[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutRes = if (horizontal) R.layout.item_comic_horizontal else R.layout.item_comic
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)

        // Zero means not yet computed. The cover size is taken once from the first parent's
        // context and cached for all later holders and for the resize in loadCover.
        if (cellWidth == 0 || cellHeight == 0) {
            val (width, height) = ComicLayoutHelper.calculateCoverSize(parent.context)
            cellWidth = width
            cellHeight = height
        }

        return ComicViewHolder(view).apply {
            // The listener is set once per holder, and adapterPosition is read at click time, so
            // the callback gets the comic that is at that position now.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick(comics[adapterPosition])
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val comicHolder = holder as ComicViewHolder
        super.onViewRecycled(comicHolder)
        ImageLoader.clear(comicHolder.cover)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ComicViewHolder).bind(comics[position], position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val comicHolder = holder as ComicViewHolder
        // No payload means a full bind. Otherwise each payload is handled in turn: "load_image"
        // reloads only the cover, with no placeholder, and any other payload rebinds the whole
        // row, so ["load_image", "x"] does both.
        if (payloads.isEmpty()) {
            comicHolder.bind(comics[position], position)
        } else {
            val currentComic = comics[position]
            payloads.forEach { payload ->
                when (payload) {
                    "load_image" -> {
                        comicHolder.comic = currentComic
                        comicHolder.loadCover(currentComic, position, true)
                    }
                    else -> comicHolder.bind(currentComic, position)
                }
            }
        }
    }

    inner class ComicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.comic_cover_image)
        val title: TextView = itemView.findViewById(R.id.comic_title)
        val author: TextView = itemView.findViewById(R.id.comic_author)
        val description: TextView = itemView.findViewById(R.id.comic_description)
        var comic: Comic? = null
        fun bind(comic: Comic, position: Int) {
            this.comic = comic
            title.text = comic.title
            author.text = comic.author.takeIf { it.isNotEmpty() } ?: "未知作者"

            description.text = comic.description.takeIf { it.isNotEmpty() } ?: "暂无简介"
            // This is read on every bind, so a change to showDescription appears on rows as they
            // are rebound.
            description.visibility = if(showDescription) View.VISIBLE else View.GONE

            // A recycled holder may still carry the previous comic's cover and alpha, so both are
            // reset before the new load starts.
            cover.alpha = 1f // 重置透明度
            cover.setImageResource(R.drawable.comic_cover_loading)
            loadCover(comic, position, false)
        }

        fun loadCover(comic: Comic, position: Int, isPartialUpdate: Boolean) {
            val originalUrl = CoverUrlResolver.resolve(comic.coverUrl)
            val request = ImageLoader.load(originalUrl)
            request.tag(loadTag)
            // 位图配置 RGB_565
            request.format(Bitmap.Config.RGB_565)
            // Positions 0–5 load at high priority, later positions at normal priority.
            request.priority(if (position < 6) Picasso.Priority.HIGH else Picasso.Priority.NORMAL)
            request.stableKey(comic.id)
            if (isPartialUpdate) {
                // A partial update sets no placeholder. noPlaceholder throws IllegalStateException
                // if the fresh request already has one.
                request.noPlaceholder()
            } else {
                request.placeholder(R.drawable.comic_cover_loading)
            }
            request.error(R.drawable.comic_cover_loading)
            // Resizing and cropping happen only when both cell sizes are positive; if
            // calculateCoverSize gave a zero, the request goes out without resize or crop.
            if (cellWidth > 0 && cellHeight > 0) {
                request.resize(cellWidth, cellHeight)
                request.centerCrop()
            }
            request.into(cover, CoverLoadCallback(this@ComicAdapter, comic, ImageLoader, originalUrl, this))
        }
    }
}
