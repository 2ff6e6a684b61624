/*
 * Adds fixed pixel spacing around home list items whose holder is a comic view holder: 5 on each
 * side and 20 on top, with no bottom gap. Other holders are left untouched.
 */
package com.example.myapplication

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.HomeAdapter

class ComicItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val holder = parent.getChildViewHolder(view)
        if (holder is HomeAdapter.ComicViewHolder){
            outRect.left = 5
            outRect.right = 5
            outRect.top = 20
            outRect.bottom = 0
        }
    }
}
