package ui

import com.example.myapplication.RankingActivity

/**
 * One ranking tab's outcome (RankingActivity): success ids 0, 1, 3, 5, 8, 11, 13 show the
 * List<model.Comic> with showResults; error ids 2, 4, 7, 9, 10, 12, 14 get the message String and
 * show the retry view with showError.
 */
@Suppress("UNCHECKED_CAST")
class ActivityCallback(private val activity: RankingActivity, private val id: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (id) {
            0, 1, 3, 5, 8, 11, 13 -> activity.showResults(result as List<Any>)
            else -> activity.showError(Exception(result.toString()))
        }
    }
}
