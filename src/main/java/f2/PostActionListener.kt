package f2

import android.content.Intent
import android.view.View
import com.example.myapplication.CirclePostDetailActivity
import com.example.myapplication.ComicDetailActivity
import com.example.myapplication.adapter.MyInfoPostAdapter
import com.google.gson.Gson
import g2.CirclePost
import j2.LocalStore

/** Taps on a part of one of the user's posts: 0 content and 1 replies open the post, 2 its comic. */
class PostActionListener(
    private val holder: MyInfoPostAdapter.MyInfoPostViewHolder,
    private val post: CirclePost,
    private val id: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val ctx = holder.itemView.context
        val intent = if (id == 2) {
            Intent(ctx, ComicDetailActivity::class.java).putExtra("comic_id", post.comicId)
        } else {
            Intent(ctx, CirclePostDetailActivity::class.java)
                .putExtra("extra_post", toCirclePost(post, LocalStore.getInstance(ctx).getUserId()))
                .putExtra("extra_post_id", post.id)
        }
        ctx.startActivity(intent)
    }

    companion object {
        private val gson = Gson()

        /** The post as the post screen takes it (model.CirclePost keys); [userId] wrote it. */
        fun toCirclePost(p: CirclePost, userId: String?): model.CirclePost = gson.fromJson(gson.toJson(mapOf(
            "id" to p.id, "userId" to userId, "username" to p.username, "title" to p.userTitle, "time" to p.time,
            "content" to p.content, "likes" to p.likes, "comments" to p.replies, "avatarUrl" to p.avatarUrl,
            "userImagePic" to p.avatarUrl, "comicId" to p.comicId, "comicName" to p.comicName,
            "comicCover" to p.comicCoverUrl, "comicPic" to p.comicCoverUrl, "relatedWorkId" to p.comicId
        )), model.CirclePost::class.java)
    }
}
