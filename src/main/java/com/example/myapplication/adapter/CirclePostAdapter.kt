/*
 * Renders a feed of CirclePost rows in a RecyclerView, optionally followed by one progress row
 * while more pages exist. updatePosts splits its input into the typed post list and the loading
 * flag. getItemCount, getItemViewType and onCreateViewHolder all read these two, so positions
 * below posts.size are post rows (type 0) and the one extra position is the progress row (type 1).
 * Binding fills a post row with user info, a relative time, content, counts, a circular avatar and
 * an optional comic card, and sends taps to the three callbacks.
 */
package com.example.myapplication.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.CircleCrop
import d3.ImageLoader
import model.CirclePost
import java.text.SimpleDateFormat

class CirclePostAdapter(
    var posts: List<CirclePost>,
    private val onItemClick: (CirclePost) -> Unit,
    private val onCommentClick: (CirclePost) -> Unit,
    private val onComicClick: (CirclePost) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Whether a loading row follows the posts (the list given to updatePosts ends with null). */
    private var loading = false

    /** Shows the posts of [list]; its trailing null, present while more pages exist, shows as the loading row. */
    fun updatePosts(list: List<Any?>) {
        posts = list.filterIsInstance<CirclePost>()
        // Example: [p1, p2, null] gives posts = [p1, p2] and loading = true, so getItemCount
        // returns 3 and position 2 is the progress row. An empty list gives no rows at all, and a
        // null anywhere but the end is dropped without adding a progress row.
        loading = list.isNotEmpty() && list.last() == null
        notifyDataSetChanged()
    }

    override fun getItemCount() = posts.size + if (loading) 1 else 0

    override fun getItemViewType(position: Int) = if (position < posts.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The progress row is a bare ProgressBar in an anonymous holder; onBindViewHolder returns
        // early for it because it is not a CirclePostViewHolder.
        if (viewType == 1) return object : RecyclerView.ViewHolder(ProgressBar(parent.context)) {}
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_post, parent, false).apply {
            // Cover clipping is set once here, at inflation, because this view is reused for every
            // post later bound to the holder.
            findViewById<ImageView>(R.id.comic_cover).apply {
                clipToOutline = true
                outlineProvider = RoundedOutlineProvider()
            }
        }
        return CirclePostViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CirclePostViewHolder) return
        val post = posts[position]

        holder.apply {
            // 设置用户信息
            this.username.text = post.username
            userLevel.text = "Lv.${post.firstLevel}"

            // 设置称号
            if (!post.decode.isNullOrEmpty()) {
                userTitle.text = post.decode
                userTitle.visibility = View.VISIBLE
            } else {
                // Hiding the title explicitly matters because rows are recycled: without this
                // branch a post with no title would keep the previous post's title.
                userTitle.visibility = View.GONE
            }

            // 时间格式化，解析失败时显示原始时间
            this.time.text = post.time.run {
                try {
                    val sdfInput = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    // elapsed is shown in its largest whole unit. For example, 90 minutes
                    // (5,400,000 ms) gives 0 days and then 1 hour, so "1小时前". Under one minute, or
                    // any time in the future (elapsed is negative, so no quotient is above 0),
                    // gives "刚刚". If parsing throws, the catch returns the raw time string.
                    val elapsed = System.currentTimeMillis() - sdfInput.parse(this).time
                    when {
                        elapsed / DateUtils.DAY_IN_MILLIS > 0 -> "${elapsed / DateUtils.DAY_IN_MILLIS}天前"
                        elapsed / DateUtils.HOUR_IN_MILLIS > 0 -> "${elapsed / DateUtils.HOUR_IN_MILLIS}小时前"
                        elapsed / DateUtils.MINUTE_IN_MILLIS > 0 -> "${elapsed / DateUtils.MINUTE_IN_MILLIS}分钟前"
                        else -> "刚刚"
                    }
                } catch (e: Exception) { this }
            }

            // 回复内容处理
            this.content.text = if (!post.relId.isNullOrEmpty() && !post.relReviewInUid.isNullOrEmpty()) {
                "回复 @${post.relReviewInUid}: ${post.content}"
            } else {
                post.content
            }
            // Both the content text and the reply count open comments through onCommentClick,
            // while taps elsewhere on the row reach onItemClick through the holder's init. The
            // reply prefix is added only when both relId and relReviewInUid are non-empty.
            this.content.setOnClickListener { onCommentClick(post) }
            // 互动数据
            this.likes.text = post.likes.toString()
            replies.text = post.comments.toString()
            replies.setOnClickListener { onCommentClick(post) }
            // 头像加载
            this.avatar.run {
                clipToOutline = true
                outlineProvider = AvatarOutlineProvider()
                if (!post.userImagePic.isNullOrEmpty()) {
                    val request = ImageLoader.load(post.userImagePic)
                    request.placeholder(R.mipmap.apptb)
                    request.error(R.mipmap.apptb)
                    request.transform(CircleCrop())
                    request.into(this, null)
                } else {
                    setImageResource(R.mipmap.apptb)
                }
            }

            // 漫画卡片处理
            if (!post.comicName.isNullOrEmpty() && post.comicId != null) {
                // The comic card shows only when comicName is non-empty and comicId is non-null;
                // the GONE branch hides it again on recycled rows that showed one.
                container.visibility = View.VISIBLE
                name.text = post.comicName
                if (!post.comicPic.isNullOrEmpty()) {
                    val request = ImageLoader.load(post.comicPic)
                    request.placeholder(R.drawable.ic_launcher_background)
                    request.error(R.drawable.ic_launcher_foreground)
                    request.noFade = true
                    request.centerCrop()
                    request.into(cover, null)
                } else {
                    cover.setImageResource(R.drawable.ic_launcher_foreground)
                }
                container.setOnClickListener { onComicClick(post) }
            } else {
                container.visibility = View.GONE
            }
        }
    }

    inner class CirclePostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.post_avatar)
        val username: TextView = itemView.findViewById(R.id.post_username)
        val userLevel: TextView = itemView.findViewById(R.id.post_user_level)
        val userTitle: TextView = itemView.findViewById(R.id.post_user_title)
        val time: TextView = itemView.findViewById(R.id.post_time)
        val content: TextView = itemView.findViewById(R.id.post_content)
        val likes: TextView = itemView.findViewById(R.id.post_likes)
        val replies: TextView = itemView.findViewById(R.id.post_replies)
        val container: View = itemView.findViewById(R.id.comic_container)
        val cover: ImageView = itemView.findViewById(R.id.comic_cover)
        val name: TextView = itemView.findViewById(R.id.comic_name)

        init {
            // 点击事件绑定
            itemView.setOnClickListener {
                // The position is read at click time rather than captured at bind, so it follows
                // later inserts and removals. NO_POSITION means the holder is no longer tied to an
                // item, and the click is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(posts[position])
                }
            }
        }
    }
}
