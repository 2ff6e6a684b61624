package ui

import com.example.myapplication.TransitionActivity

/** Id 4: the transition screen's categories (a List) into categoryComics; the load counts as done. */
class ComicListCallback(private val activity: TransitionActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(categories: Any?) {
        activity.categoryComics.addAll((categories as List<*>).filterNotNull())
        activity.onTaskCompleted()
    }
}
