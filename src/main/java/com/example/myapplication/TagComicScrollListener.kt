/*
 * Watches the tag comic grid. On every scroll it decides again whether tag pull-to-refresh is
 * allowed. When the user scrolls down with the last item visible, it fetches the next page for the
 * current tag, passing two callbacks built with codes 8 and 11.
 */
package com.example.myapplication

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.TagComicsCallback

class TagComicScrollListener(private val activity: MainActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        if (!activity.isSwipeDisabled) {
            // pull-to-refresh is enabled only while the list is at its very top
            activity.tagSwipeRefreshLayout.isEnabled = firstVisibleItem == 0 && !recyclerView.canScrollVertically(-1)
        }
        // With 20 items, loading triggers once the last visible position reaches 19 while dy is
        // positive; an empty list gives -1 >= -1, which also passes.
        if (lastVisibleItem >= totalItemCount - 1 && dy > 0) {
            // The loading-more flag is set here and stays set until something else clears it, so
            // repeated scroll events do not fire duplicate requests.
            if (!activity.isTagLoadingMore) {
                if (activity.currentTag.isNotEmpty()) {
                    activity.isTagLoadingMore = true
                    // Records which tag this request belongs to before sending it with the
                    // activity's current page and page size.
                    activity.pendingTag = activity.currentTag
                    activity.tagLoadingView?.visibility = View.VISIBLE
                    activity.comicApiService.fetchComics(
                        activity.currentTag, activity.page, activity.pageSize,
                        TagComicsCallback(activity, 8),
                        TagComicsCallback(activity, 11)
                    )
                }
            }
        }
    }
}
