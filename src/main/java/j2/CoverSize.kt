package j2

import android.content.Context
import util.ComicLayoutHelper

object CoverSize {
    /** Cover width and height in px for a cell of the 3-column home grid. */
    fun measure(context: Context): Pair<Int, Int> = ComicLayoutHelper.calculateCoverSize(context)
}
