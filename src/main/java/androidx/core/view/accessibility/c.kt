package androidx.core.view.accessibility

import android.view.Window
import androidx.core.view.WindowCompat

/** Window set-up shared by the profile and circle screens. */
object c {
    /** Edge to edge: the content is laid out behind the system bars (its insets listener pads it). */
    @JvmStatic
    fun x(window: Window) = WindowCompat.setDecorFitsSystemWindows(window, false)
}
