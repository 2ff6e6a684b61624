package b5

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import j2.NotchType

/** Screen adaptation for notched displays: content is laid out under a transparent status bar. */
object ScreenUtils {
    fun adaptScreen(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun getNotchType(activity: Activity): NotchType =
        if (cutoutInsets(activity) != null) NotchType.NotchScreen else NotchType.NoNotchScreen

    /** The cutout's safe insets; all zero when the window has none (or is not attached yet). */
    fun getSafeInsets(activity: Activity): Rect = cutoutInsets(activity) ?: Rect()

    /** No fold state is known without a fold sensor API, so a device counts as unfolded. */
    fun isFolded(activity: Activity) = false

    /** Pads the view sideways by the cutout's safe insets. */
    fun adaptView(view: View, activity: Activity) {
        val insets = getSafeInsets(activity)
        view.setPadding(view.paddingLeft + insets.left, view.paddingTop, view.paddingRight + insets.right, view.paddingBottom)
    }

    private fun cutoutInsets(activity: Activity): Rect? {
        if (Build.VERSION.SDK_INT < 28) return null
        val cutout = activity.window.decorView.rootWindowInsets?.displayCutout ?: return null
        return Rect(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
    }
}
