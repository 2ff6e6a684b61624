package com.example.myapplication

import android.view.View

/** Press feedback for clicks. */
object Eclick {
    /** Dims [view] and fades it back in. */
    fun alpha(view: View) {
        view.alpha = 0.5f
        view.animate().alpha(1f).setDuration(200).start()
    }
}
