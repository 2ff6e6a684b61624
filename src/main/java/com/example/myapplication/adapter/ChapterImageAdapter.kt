package com.example.myapplication.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import com.squareup.picasso.Callback
import j2.AppHolder

/**
 * The pages of the chapter being read, one image per row. A page not loaded yet is one screen high;
 * requests are tagged "chapter_image" (released when the reader closes).
 */
class ChapterImageAdapter(var images: ArrayList<String>) : RecyclerView.Adapter<ChapterImageAdapter.Holder>() {
    /** Loaded pages by position; cleared when the list is replaced by another chapter. */
    val imageCache = HashMap<Int, Drawable>()
    private var pageHeight = 0

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemViewType(position: Int) = R.layout.item_chapter_image

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        pageHeight = parent.height
        return Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false) as ImageView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.image
        val cached = imageCache[position]
        view.minimumHeight = if (cached == null) pageHeight else 0
        if (cached != null) {
            AppHolder.current().cancelRequest(view)
            view.setImageDrawable(cached)
            return
        }
        AppHolder.current().load(images[position]).tag("chapter_image").into(view, object : Callback {
            override fun onSuccess() {
                imageCache[position] = view.drawable
                view.minimumHeight = 0
            }

            override fun onError(e: Exception) = Unit
        })
    }

    override fun getItemCount() = images.size
}
