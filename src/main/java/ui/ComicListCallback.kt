package ui

import com.example.myapplication.TransitionActivity

/** Id 4: the transition screen's categories (a List) into categoryComics; the load counts as done. */
class ComicListCallback(private val activity: TransitionActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        activity.categoryComics.addAll((p1 as List<*>).filterNotNull())
        activity.onTaskCompleted()
    }
}
