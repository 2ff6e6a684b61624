/*
 * Binds a list of comics into item_comic cells for the ranking screen and passes taps to
 * ComicClickListener. Items are typed Any and cast to Comic both on bind and on tap, so any
 * element that is not a Comic throws ClassCastException. Covers load through ImageLoader, with the
 * loading drawable as both placeholder and error image, cropped to fill the cell.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.ImageLoader
import model.Comic

/** The ranked comics (model.Comic items) in item_comic cells; a tap goes to [listener]. */
class ItemAdapter(private val items: List<Any>, private val listener: ComicClickListener) :
    RecyclerView.Adapter<ItemAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.comic_cover_image)
        val title: TextView = view.findViewById(R.id.comic_title)
        val author: TextView = view.findViewById(R.id.comic_author)
        val description: TextView = view.findViewById(R.id.comic_description)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_comic, parent, false))
        // The listener is set once per holder and reads the holder's position at tap time, so a
        // recycled cell opens the comic it currently shows.
        holder.itemView.setOnClickListener { listener.onComicClick(items[holder.adapterPosition] as Comic) }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comic = items[position] as Comic
        holder.title.text = comic.title
        // An empty author string shows as 未知作者.
        holder.author.text = comic.author.ifEmpty { "未知作者" }
        // The description is hidden on every bind, so a cell shows only cover, title and author.
        holder.description.visibility = View.GONE
        ImageLoader.load(comic.coverUrl).placeholder(R.drawable.comic_cover_loading)
            .error(R.drawable.comic_cover_loading).centerCrop().into(holder.cover)
    }

    override fun getItemCount() = items.size
}
