package ui

import android.view.View
import com.example.myapplication.CircleActivity
import e2.DelayedPostRunnable

/** A posted task: 27 asks once more for the insets that pad the circle screen's bottom navigation [view]. */
class InsetsRequestTask(private val id: Int, private val view: View, private val activity: CircleActivity) : Runnable {
    override fun run() {
        if (id == 27) DelayedPostRunnable(23, view, activity).run()
    }
}
