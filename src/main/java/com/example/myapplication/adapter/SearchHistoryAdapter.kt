/*
 * Shows search keywords as rows, each with two callbacks. Tapping a row sends its keyword to one
 * callback, and tapping its delete icon sends it to the other. historyList is a public var read by
 * both getItemCount and onBindViewHolder, so a replaced list only shows once the caller notifies
 * the adapter. The adapter removes nothing itself; what deletion does is up to the delete
 * callback.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R

class SearchHistoryAdapter(var historyList: List<String>,
                          private val onKeywordClick: (String) -> Unit, private val onDeleteClick: (String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keywordText: TextView = view.findViewById(R.id.history_keyword)
        val deleteButton: ImageView = view.findViewById(R.id.delete_button)
        val container: LinearLayout = view.findViewById(R.id.history_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates HistoryViewHolder.
        val viewHolder = holder as HistoryViewHolder
        val keyword = historyList[position]

        viewHolder.keywordText.text = keyword
        // 点击历史记录项
        viewHolder.container.setOnClickListener {
            // Both listeners capture the keyword bound at this position and are set again on every
            // rebind. A recycled row therefore reports the keyword it was last bound with.
            onKeywordClick(keyword)
        }

        // 点击删除按钮
        viewHolder.deleteButton.setOnClickListener {
            onDeleteClick(keyword)
        }
    }

    override fun getItemCount(): Int = historyList.size

}
