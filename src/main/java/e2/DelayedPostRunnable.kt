package e2

import android.os.Build
import android.view.View
import com.example.myapplication.MainActivity

/**
 * A posted task chosen by [id]: 14 `(MainActivity, tag item)` loads the tag page that the pager settled on;
 * 23 `(bottom navigation, its profile or circle activity)` asks once more for the insets that pad the bottom navigation.
 */
class DelayedPostRunnable(private val id: Int, private val owner: Any, private val arg: Any?) : Runnable {
    override fun run() {
        when (id) {
            14 -> (owner as MainActivity).loadTag(arg as MainActivity.TagItem)
            23 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) (owner as View).requestApplyInsets()
                  else @Suppress("DEPRECATION") (owner as View).requestFitSystemWindows()
        }
    }
}
