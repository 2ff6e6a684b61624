package ui

import android.util.Log
import com.example.myapplication.TransitionActivity

/**
 * The transition screen's load callbacks (run on the main thread). Odd ids 1/3/5 take the latest,
 * popular and home comics (a List) into latestComics/popularComics/recentComics; ids 0/2/4/6 are
 * the categories', latest, popular and home loads' errors (a String). Either way the load counts as done.
 */
class ApiCallback(private val activity: TransitionActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (id) {
            1 -> activity.latestComics.addAll((result as List<*>).filterNotNull())
            3 -> activity.popularComics.addAll((result as List<*>).filterNotNull())
            5 -> activity.recentComics.addAll((result as List<*>).filterNotNull())
            else -> Log.w("TransitionActivity", "预加载失败($id): $result")
        }
        activity.onTaskCompleted()
    }
}
