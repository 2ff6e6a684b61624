/*
 * Handles scroll reactions for the home comic grid. The first drag or fling after the activity's
 * request flag is cleared sets that flag, turns on image loading in the home adapter and sends
 * message 11 with "home_comic" to the shared dispatcher. A check runnable is rescheduled on every
 * movement and runs at once on idle. Pull-to-refresh is tied to whether item 0 is fully visible.
 */
package com.example.myapplication

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import j2.AppHolder

class ComicScrollListener(private val activity: MainActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        when (newState) {
            RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                if (!activity.isHomeLoadRequested) {
                    activity.isHomeLoadRequested = true
                    activity.homeAdapter.setLoadImages(true)
                    AppHolder.dispatcher.handler.run {
                        sendMessage(obtainMessage(11, "home_comic"))
                    }
                }
                // Removing the runnable before posting it again keeps only one check pending, so
                // it fires 100 ms after the latest drag or settle change.
                activity.scrollHandler.removeCallbacks(activity.scrollCheckRunnable)
                activity.scrollHandler.postDelayed(activity.scrollCheckRunnable, 100)
            }
            RecyclerView.SCROLL_STATE_IDLE -> {
                activity.scrollHandler.removeCallbacks(activity.scrollCheckRunnable)
                // On idle, the pending delayed check is dropped and run synchronously instead, so
                // it does not run again 100 ms later.
                activity.scrollCheckRunnable.run()
                if (!activity.isSwipeDisabled) {
                    val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                    activity.swipeRefreshLayout.isEnabled = layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (activity.isUiLocked || activity.isSwipeDisabled) return
        // Scrolling up re-enables refresh only once item 0 is fully visible; a downward or zero dy
        // disables it.
        if (dy < 0) {
            val layoutManager = recyclerView.layoutManager as? GridLayoutManager
            activity.swipeRefreshLayout.isEnabled = layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0
        } else {
            activity.swipeRefreshLayout.isEnabled = false
        }
    }
}
