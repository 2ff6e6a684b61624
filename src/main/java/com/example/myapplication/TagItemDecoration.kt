/*
 * Gives every tag grid item 5 px side offsets and a 20 px top offset, except adapter positions
 * below 3, which get no top offset. That includes -1, for a view no longer bound to the adapter.
 */
package com.example.myapplication

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TagItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = 5
        outRect.right = 5
        if (position < 3) {
            outRect.top = 0
        } else {
            outRect.top = 20
        }
    }
}
