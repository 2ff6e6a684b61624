/*
 * Gives home adapter view types 0, 1 and 2 a span size of 3, and any other view type a span size
 * of 1.
 */
package com.example.myapplication

import androidx.recyclerview.widget.GridLayoutManager

class ComicSpanSizeLookup(val activity: MainActivity) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val itemType = activity.homeAdapter.getItemViewType(position)
        return when (itemType) {
            0 -> 3
            1 -> 3
            2 -> 3
            else -> 1
        }
    }
}
