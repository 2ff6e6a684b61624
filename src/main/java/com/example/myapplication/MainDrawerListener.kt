/*
 * Slides the activity's main content sideways in step with the drawer.
 */
package com.example.myapplication

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class MainDrawerListener(private val activity: MainActivity) : DrawerLayout.DrawerListener {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // For example, a 300 px drawer at offset 0.5 shifts the content 150 px; when the drawer is
        // fully opened or closed, the shift is pinned to the full width or to 0.
        val moveDistance = drawerView.width * slideOffset
        activity.mainContentView.translationX = moveDistance
    }

    override fun onDrawerOpened(drawerView: View) {
        val moveDistance = drawerView.width.toFloat()
        activity.mainContentView.translationX = moveDistance
    }

    override fun onDrawerClosed(drawerView: View) {
        activity.mainContentView.translationX = 0f
    }

    override fun onDrawerStateChanged(newState: Int) {}
}
