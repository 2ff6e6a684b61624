package f2

import android.view.View
import com.example.myapplication.adapter.CommentAdapter
import g2.CommentData

/** Expands or collapses [comment]'s replies and rebinds its row. */
class ToggleRepliesClick(
    private val adapter: CommentAdapter,
    private val comment: CommentData,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.expandedStates[comment.id] = adapter.expandedStates[comment.id] != true
        adapter.notifyItemChanged(position)
    }
}
