package e2

import android.os.Build
import android.view.View
import android.view.WindowInsets
import com.example.myapplication.UserProfileActivity

/**
 * Insets of the edge-to-edge profile: the content view is padded below the status bar and [bottomNav]
 * above the navigation bar. 0 reads the insets the Android 11 way, 1 the older way.
 */
class WindowInsetsApplier(
    private val bottomNav: View,
    private val activity: UserProfileActivity,
    private val id: Int
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val (top, bottom) = if (id == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
