package e2

import android.view.View
import com.example.myapplication.UserProfileActivity
import ui.InsetsListener

/**
 * Insets of the edge-to-edge profile, as on the circle screen ([InsetsListener]): the content view is
 * padded below the status bar and [bottomNav] above the navigation bar. 0 reads the insets the
 * Android 11 way, 1 the older way.
 */
class WindowInsetsApplier(
    bottomNav: View,
    @Suppress("UNUSED_PARAMETER") activity: UserProfileActivity,
    id: Int
) : View.OnApplyWindowInsetsListener by InsetsListener(bottomNav, id + 2)
