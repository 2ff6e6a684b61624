/*
 * Keeps the tag strip in sync with the tag comic pager, where page n maps to tag chip n + 1 in the
 * tags container. During a swipe, the indicator moves and stretches between the current and next
 * chip, and the tag scroller auto-scrolls within a cooldown. When the pager rests on a new page,
 * chip selection moves and a runnable is posted for that page's item; a new drag cancels it. The
 * idle and settling states send messages 12 and 11 with "tag_comic" to the shared dispatcher.
 */
package com.example.myapplication

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import e2.DelayedPostRunnable
import com.bd.tool.R
import j2.AppHolder
import floatutil.FloatInterpolator
import androidx.core.math.MathUtils

class TagPageChangeCallback(val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {

    /**
     * Holds the page the pager last came to rest on. It starts at -1, so the first idle state
     * always counts as a change.
     */
    var lastPage = -1
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that a new drag can cancel this runnable before its 150 ms delay ends.
     */
    private var pendingRunnable: DelayedPostRunnable? = null

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)

        // Tag indicator positioning & animation
        if (activity.currentTagIndex <= 0 && !activity.allowIndicatorUpdate && !activity.forceIndicatorUpdate) return
        if (activity.tagsContainer.childCount == 0 || activity.suppressIndicatorUpdate) return

        // For example, page 2 at offset 0.3 starts at chip 3 and heads towards chip 4; at offset 0
        // both are chip 3.
        val targetPosition = if (positionOffset > 0) position + 2 else position + 1
        val startPosition = position + 1

        if (startPosition >= activity.tagsContainer.childCount) return
        // On the last page there is no next chip, so the target falls back to the start chip and
        // toChild stays null.
        val targetPos = if (targetPosition < activity.tagsContainer.childCount) targetPosition else startPosition

        val fromChild = activity.tagsContainer.getChildAt(startPosition) as? LinearLayout ?: return
        val toChild = if (targetPos != startPosition && targetPos < activity.tagsContainer.childCount) {
            activity.tagsContainer.getChildAt(targetPos) as? LinearLayout
        } else null

        val fromTextView = fromChild.getChildAt(0) as? TextView ?: return
        val fromLocation = IntArray(2)
        fromTextView.getLocationInWindow(fromLocation)
        // Window coordinates put both chips and the scroll view in one frame, so subtracting the
        // scroll view's window x later gives an offset inside it.
        val fromCenterX = fromLocation[0] + fromTextView.width / 2

        var toCenterX = fromCenterX.toFloat()
        var targetScale = 1f

        if (toChild != null && positionOffset > 0) {
            val toTextView = toChild.getChildAt(0) as? TextView
            if (toTextView != null) {
                val toLocation = IntArray(2)
                toTextView.getLocationInWindow(toLocation)
                val toCenterXAbs = toLocation[0] + toTextView.width / 2
                toCenterX = FloatInterpolator.interpolate(toCenterXAbs.toFloat(), toCenterX, positionOffset, toCenterX)
                // the indicator stretches towards the middle of the swipe and shrinks back afterwards
                targetScale = if (positionOffset <= 0.5f) {
                    // Offset 0.5 gives scale 2.5 and offset 1 gives 1.0, so both branches meet at
                    // the midpoint and end at normal width.
                    1f + (positionOffset * 3f)
                } else {
                    2.5f - ((positionOffset - 0.5f) * 3f)
                }
            }
        }

        val scrollViewLocation = IntArray(2)
        activity.tagsScrollView.getLocationInWindow(scrollViewLocation)
        val relativeCenterX = toCenterX.toInt() - scrollViewLocation[0]

        val baseIndicatorWidth = activity.resources.getDimensionPixelSize(R.dimen.indicator_fixed_width)
        // With a 20 px base width and scale 2.5, the indicator is 50 px wide and is centred by
        // starting 25 px left of the centre.
        val targetWidth = (baseIndicatorWidth * targetScale).toInt()
        val indicatorLeft = relativeCenterX - targetWidth / 2

        val leftMargin = indicatorLeft + activity.tagsScrollView.paddingLeft + 40
        val indicatorLayoutParams = activity.tagsIndicator.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // Layout params are reassigned only when they change, because assigning them requests a
        // new layout on every scroll frame.
        if (indicatorLayoutParams.leftMargin != leftMargin || indicatorLayoutParams.width != targetWidth) {
            indicatorLayoutParams.leftMargin = leftMargin
            indicatorLayoutParams.width = targetWidth
            activity.tagsIndicator.layoutParams = indicatorLayoutParams
        }

        // Auto-scroll tags container if needed
        if (activity.tagsContainer.childCount == 0) return
        val currentTime = System.currentTimeMillis()
        // Auto-scroll runs at most once per cooldown window; the timestamp is updated only when a
        // scroll actually starts.
        if (currentTime - activity.lastScrollTimeMillis < activity.scrollCooldownMillis) return

        val finalTagPosition = if (positionOffset > 0.5f) targetPos else startPosition
        if (finalTagPosition < 0 || finalTagPosition >= activity.tagsContainer.childCount) return

        val activeTag = activity.tagsContainer.getChildAt(finalTagPosition) as? LinearLayout ?: return
        val tagLeft = activeTag.left
        val tagWidth = activeTag.width
        val tagRight = tagLeft + tagWidth
        val visibleWidth = activity.tagsScrollView.width
        val scrollX = activity.tagsScrollView.scrollX

        val isFullyVisible = tagLeft >= scrollX && tagRight <= scrollX + visibleWidth
        val tagCenterX = tagLeft + tagWidth / 2
        val viewportCenterX = visibleWidth / 2
        val distanceFromCenter = kotlin.math.abs(tagCenterX - (scrollX + viewportCenterX))
        // Scrolls unless the chip is fully visible and its centre is within a quarter of the
        // viewport width of the viewport centre; a 400 px viewport tolerates 100 px.
        val shouldScroll = !(isFullyVisible && distanceFromCenter <= visibleWidth / 4)

        if (shouldScroll) {
            // Centres the chip, with the lower bound clamped at 0; for example, a chip centre of
            // 150 in a 400 px viewport gives -50, which becomes 0.
            val targetScrollX = MathUtils.clamp(tagCenterX - viewportCenterX, 0, activity.tagsContainer.width - visibleWidth)
            activity.tagsScrollView.smoothScrollTo(targetScrollX, 0)
            activity.lastScrollTimeMillis = currentTime
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Only the current tag name changes here; chip selection waits for the idle state.
        val displayItems = activity.tagItems
        if (position < displayItems.size) {
            val selectedItem = displayItems[position]
            activity.currentTag = selectedItem.tag
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        val displayItems = activity.tagItems
        super.onPageScrollStateChanged(state)
        when (state) {
            ViewPager2.SCROLL_STATE_IDLE -> {
                activity.isPageDragging = false
                AppHolder.dispatcher.handler.run {
                    sendMessage(obtainMessage(12, "tag_comic"))
                }
                val currentPosition = activity.tagComicViewPager.currentItem
                val currentTagPage = activity.currentTagIndex - 1
                // Acts only when the pager rests on a page other than the last resting page and
                // the selected chip's page, and that page has an item.
                if (currentPosition != lastPage && currentPosition != currentTagPage && currentPosition < displayItems.size) {
                    val currentItem = displayItems[currentPosition]
                    if (currentPosition + 1 >= 0 && currentPosition + 1 < activity.tagsContainer.childCount) {
                        if (activity.currentTagIndex >= 0 && activity.currentTagIndex < activity.tagsContainer.childCount) {
                            // The old chip is deselected only if its index is valid and differs
                            // from the new one; the new chip is then selected and recorded.
                            if (activity.currentTagIndex != currentPosition + 1) {
                                (activity.tagsContainer.getChildAt(activity.currentTagIndex) as? LinearLayout)?.let {
                                    activity.deselectTag(it)
                                }
                            }
                        }
                        (activity.tagsContainer.getChildAt(currentPosition + 1) as? LinearLayout)?.let {
                            activity.selectTag(it)
                        }
                        activity.currentTagIndex = currentPosition + 1
                    }
                    pendingRunnable = DelayedPostRunnable(14, activity, currentItem)
                    pendingRunnable?.let {
                        handler.postDelayed(it, 150)
                    }
                }
                // Recorded on every idle, even when no selection changed.
                lastPage = currentPosition
            }
            ViewPager2.SCROLL_STATE_DRAGGING -> {
                activity.isPageDragging = true
                pendingRunnable?.let {
                    handler.removeCallbacks(it)
                    pendingRunnable = null
                }
            }
            ViewPager2.SCROLL_STATE_SETTLING -> {
                AppHolder.dispatcher.handler.run {
                    sendMessage(obtainMessage(11, "tag_comic"))
                }
            }
        }
    }
}
