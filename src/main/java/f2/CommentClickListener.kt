package f2

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.ComicCatalogActivity
import com.example.myapplication.adapter.CommentAdapter

/**
 * Taps on a comment row: 0 the row (primary listener), 1 its linked comic (opens the comic's chapter
 * list), 2 the reply button (the row's selection, so the reply's reply_id is this comment, then the
 * secondary listener). The listeners get the comment's map.
 */
class CommentClickListener(
    private val holder: CommentAdapter.CommentViewHolder,
    private val adapter: CommentAdapter,
    private val id: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val pos = holder.bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION) return
        val comment = adapter.comments[pos]
        when (id) {
            0 -> adapter.primaryListener(comment.map)
            1 -> holder.itemView.context.let { ctx ->
                val comic = adapter.linkedComics[comment.replyToId]
                ctx.startActivity(Intent(ctx, ComicCatalogActivity::class.java).putExtra("comic_id", comment.replyToId)
                    .putExtra("comic_name", comic?.title ?: "").putExtra("comic_cover", comic?.coverUrl ?: ""))
            }
            2 -> { adapter.primaryListener(comment.map); adapter.secondaryListener(comment.map) }
        }
    }
}
