package ui

import android.view.WindowInsetsController
import e2.StatusBarHelper

/** The circle screen's name for [StatusBarHelper]. */
object WindowInsetsHelper {
    fun setupInsetsController(controller: WindowInsetsController) = StatusBarHelper.applyStatusBarStyle(controller)
}
