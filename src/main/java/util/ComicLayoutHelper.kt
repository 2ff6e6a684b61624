package util

import android.content.Context

object ComicLayoutHelper {
    /** Cover size in px for a 3-column grid: a third of the screen width, 4:3 high. */
    fun calculateCoverSize(context: Context): Pair<Int, Int> {
        val width = context.resources.displayMetrics.widthPixels / 3
        return Pair(width, width * 4 / 3)
    }
}
