package e2

import android.view.WindowInsetsController

/** Dark status-bar icons over the screens' light backgrounds (Android 11 and later). */
object StatusBarHelper {
    fun applyStatusBarStyle(controller: WindowInsetsController) {
        controller.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    }
}
