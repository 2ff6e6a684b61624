package ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Insets of the edge-to-edge circle screen: the content view is padded below the status bar and
 * [bottomNav] above the navigation bar. 2 reads the insets the Android 11 way, 3 the older way.
 */
class InsetsListener(private val bottomNav: View, private val id: Int) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val (top, bottom) = if (id == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.systemBars()).let { it.top to it.bottom }
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsetTop to insets.systemWindowInsetBottom
        }
        v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
        bottomNav.setPadding(bottomNav.paddingLeft, bottomNav.paddingTop, bottomNav.paddingRight, bottom)
        return insets
    }
}
