/*
 * Lists chapter names as plain TextView rows, bolds the current chapter and passes the tapped item
 * to the callback; the list can be swapped later while the highlighted id stays fixed.
 */
package com.example.myapplication.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import model.ChapterItem

/** A comic's chapters; the one whose id is [currentId] is shown bold, a tap hands the chapter to [onClick]. */
class ChapterAdapter(
    private var chapters: List<ChapterItem>,
    private val currentId: String,
    private val onClick: (ChapterItem) -> Unit
) : RecyclerView.Adapter<ChapterAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * Replaces the whole list and rebinds every row; currentId stays the one given at
     * construction.
     */
    fun updateChapters(list: List<ChapterItem>) {
        chapters = list
        notifyDataSetChanged()
    }

    /**
     * The item_chapter layout's root must be a TextView, or the cast throws ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val chapter = chapters[position]
        holder.name.text = chapter.chapName
        // Both typefaces are set so a recycled row does not stay bold.
        holder.name.typeface = if (chapter.chapId == currentId) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        holder.name.setOnClickListener { onClick(chapter) }
    }

    override fun getItemCount() = chapters.size
}
