package f2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.adapter.MyInfoPostAdapter
import g2.CirclePost

/** Row clicks of MyInfoPostAdapter; 1: the whole row opens its post. */
class PostItemClickListener(
    private val holder: MyInfoPostAdapter.MyInfoPostViewHolder,
    private val adapter: MyInfoPostAdapter,
    private val view: View,
    private val id: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val pos = holder.bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION) return
        PostActionListener(holder, adapter.posts[pos] as CirclePost, 0).onClick(view)
    }
}
