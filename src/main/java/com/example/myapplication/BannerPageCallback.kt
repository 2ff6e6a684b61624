/*
 * Passes banner page selections to the activity, storing the page and refreshing its indicator and
 * title only when the page differs from the last one seen.
 */
package com.example.myapplication

import androidx.viewpager2.widget.ViewPager2

class BannerPageCallback(private val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
    private var currentPage = -1

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        if (position != currentPage) {
            currentPage = position
            activity.currentBannerPage = position
            activity.updateBannerIndicator(position)
            activity.updateBannerTitle(position)
        }
    }
}
