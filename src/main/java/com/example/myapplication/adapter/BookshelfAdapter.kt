/*
 * Binds a fixed list of favourite comics to grid cells, each showing its cover through
 * ImageLoader, its title and an optional update badge, and passes taps and long presses to the two
 * callbacks given by the owner.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.ImageLoader
import model.Comic

/**
 * The bookshelf grid: each favourite's cover and title, with its update count from [updateCounts]
 * (keyed by comic id) shown when above zero. A tap opens the comic, a long press asks to remove it.
 */
class BookshelfAdapter(
    val comics: List<Comic>,
    private val updateCounts: Map<String, Int>,
    private val onOpen: (Comic) -> Unit,
    private val onRemove: (Comic) -> Unit
) : RecyclerView.Adapter<BookshelfAdapter.BookViewHolder>() {

    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.book_cover)
        val title: TextView = view.findViewById(R.id.book_title)
        val updateCount: TextView = view.findViewById(R.id.book_update_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bookshelf, parent, false)
    )

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val comic = comics[position]
        holder.title.text = comic.title
        // The loading drawable doubles as the error image, so a failed cover looks the same as one
        // still loading.
        ImageLoader.load(comic.coverUrl)
            .placeholder(R.drawable.comic_cover_loading)
            .error(R.drawable.comic_cover_loading)
            .into(holder.cover, null)
        val count = updateCounts[comic.id] ?: 0
        // Visibility is set both ways because recycled cells keep the previous comic's badge; a
        // comic missing from updateCounts counts as 0 and hides it.
        holder.updateCount.visibility = if (count > 0) View.VISIBLE else View.GONE
        // E.g. a count of 3 reads "更新3".
        holder.updateCount.text = "更新$count"
        holder.itemView.setOnClickListener { onOpen(comic) }
        // Returning true consumes the long press so the click listener does not also fire.
        holder.itemView.setOnLongClickListener { onRemove(comic); true }
    }

    override fun getItemCount() = comics.size
}
