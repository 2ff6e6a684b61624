package callback

import androidx.recyclerview.widget.DiffUtil
import model.Comic

/** Diffs two comic lists: same id is the same item, equal values the same content. */
class ComicDiffCallback(private val oldList: MutableList<Comic>, private val newList: List<Comic>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size
    override fun getNewListSize() = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
