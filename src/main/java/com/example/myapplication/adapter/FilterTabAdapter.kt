/*
 * Shows a row of text tabs: the tab at selectedIndex is drawn in purple with a fixed-width
 * indicator, and every other tab is gray with no indicator. A tap reports the tab's text to
 * onTabSelected. Selection changes come in only through setSelectedValue or setValues, both of
 * which turn a text into an index with indexOf.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R

class FilterTabAdapter(
    tabList: List<String>,
    selectedTab: String,
    val onTabSelected: (String) -> Unit
) : RecyclerView.Adapter<FilterTabAdapter.FilterTabViewHolder>() {
    var tabs = tabList
    /**
     * indexOf returns -1 when selectedTab is not in the list, and then no tab is highlighted; e.g.
     * tabs "A","B" with selectedTab "C".
     */
    var selectedIndex = tabList.indexOf(selectedTab)

    //筛选选项的 ViewHolder
    inner class FilterTabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tabText: TextView = view.findViewById(R.id.tab_text)
        val indicator: View = view.findViewById(R.id.tab_indicator)

        init {
            view.setOnClickListener {
                // Passes the tab text, not its index. This adapter never changes selectedIndex
                // itself, so the highlight moves only when selectedIndex is set and items are
                // rebound. A holder with no position (being removed) ignores the tap.
                if (adapterPosition != RecyclerView.NO_POSITION) onTabSelected(tabs[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        run {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_tab, parent, false)
            FilterTabViewHolder(view)
        }

    override fun onBindViewHolder(holder: FilterTabViewHolder, position: Int) {
        holder.tabText.text = tabs[position]
        if (position == selectedIndex) {
            holder.tabText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.purple_500))
            holder.indicator.visibility = View.VISIBLE
            // The indicator width comes from a dimension resource and is reapplied on each
            // selected bind, overriding the layout's width.
            val width = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.indicator_fixed_width)
            holder.indicator.layoutParams.width = width
            holder.indicator.requestLayout()
        } else {
            holder.tabText.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
            holder.indicator.visibility = View.GONE
        }
    }

    override fun getItemCount() = tabs.size

    /**
     * Only updates the index and does not rebind, so the highlight moves only after the caller
     * notifies the adapter.
     */
    fun setSelectedValue(value: String) {
        selectedIndex = tabs.indexOf(value)
    }

    /**
     * Replaces the tabs, recomputes the index against the new list and rebinds every item.
     */
    fun setValues(values: List<String>, selected: String) {
        tabs = values
        selectedIndex = values.indexOf(selected)
        notifyDataSetChanged()
    }
}
