/*
 * Shows a list of circle posts in a RecyclerView, binding each row's user, relative time, text,
 * counters, avatar and optional linked comic. The posts list must be assigned before the adapter
 * is used, and each entry is cast to CirclePost when bound. Taps go through PostActionListener
 * with 0 for the text, 1 for the reply count and 2 for the comic block. Each row also gets a
 * PostItemClickListener when its holder is created.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.CircleCrop
import d3.ImageLoader
import f2.PostActionListener
import f2.PostItemClickListener
import g2.CirclePost
import java.text.SimpleDateFormat

class MyInfoPostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This must be set before the list asks for its size. Every element is cast to CirclePost on
     * bind, so an element of any other type throws.
     */
    lateinit var posts: List<Any>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_circle_post, parent, false)
        // Cover clipping is set once per inflated view, since it does not depend on the post.
        view.findViewById<ImageView>(R.id.comic_cover).apply {
            clipToOutline = true
            outlineProvider = CoverOutlineProvider()
        }
        return MyInfoPostViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MyInfoPostViewHolder
        val comicCoverImage = holder.comicCoverImage
        val repliesText = holder.repliesText
        val comicContainer = holder.comicContainer
        val contentText = holder.contentText
        val userTitleText = holder.userTitleText

        val post = posts[position] as CirclePost
        val username = post.username
        val comicCoverUrl = post.comicCoverUrl
        val comicName = post.comicName
        val avatarUrl = post.avatarUrl
        val content = post.content
        val replyTo = post.replyTo

        holder.usernameText.text = username
        // The level field is hidden for every post.
        holder.levelText.visibility = View.GONE

        val userTitle = post.userTitle
        if (userTitle != null && userTitle.isNotEmpty()) {
            userTitleText.text = userTitle
            userTitleText.visibility = View.VISIBLE
        } else {
            userTitleText.visibility = View.GONE
        }

        // The largest whole unit above zero wins. Example: a post 90 minutes old gives hours 1, so
        // the hours text is shown. Under one minute, or a time in the future, reaches the last
        // branch. Parsing uses the device's default time zone, and any parse failure shows the
        // stored time string.
        holder.timeText.text = try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(post.time).time
            val diff = System.currentTimeMillis() - time
            val minutes = diff / (1000 * 60)
            val hours = diff / (1000 * 60 * 60)
            val days = diff / (1000 * 60 * 60 * 24)

            when {
                days > 0 -> "${days}天前"
                hours > 0 -> "${hours}小时前"
                minutes > 0 -> "${minutes}分钟前"
                else -> "刚刚"
            }
        } catch (e: Exception) {
            post.time
        }

        val replyContent = post.replyContent
        // The reply prefix is added only when both the reply content and the reply target are
        // non-empty.
        contentText.text = if (replyContent != null && replyContent.isNotEmpty() && !replyTo.isNullOrEmpty()) {
            "回复 @$replyTo: $content"
        } else {
            content
        }
        // The third argument tells PostActionListener which part was tapped.
        contentText.setOnClickListener(PostActionListener(holder, post, 0))

        holder.likesText.text = post.likes.toString()
        repliesText.text = post.replies.toString()
        repliesText.setOnClickListener(PostActionListener(holder, post, 1))

        val avatarImage = holder.avatarImage
        // Avatar clipping is reapplied on every bind.
        avatarImage.run {
            clipToOutline = true
            outlineProvider = AvatarOutlineProvider()
        }

        // No avatar URL means the app icon is set directly, with no load started; a load still
        // pending from the holder's earlier post is cancelled first.
        if (avatarUrl.isNullOrEmpty()) {
            ImageLoader.clear(avatarImage)
            avatarImage.setImageResource(R.mipmap.apptb)
        } else {
            ImageLoader.load(avatarUrl).apply {
                placeholder(R.mipmap.apptb)
                error(R.mipmap.apptb)
                transform(CircleCrop())
            }.into(avatarImage)
        }

        // The comic block needs both a non-empty name and a comic id; otherwise it is hidden.
        if (!comicName.isNullOrEmpty() && post.comicId != null) {
            comicContainer.visibility = View.VISIBLE
            holder.comicNameText.text = comicName
            if (comicCoverUrl.isNullOrEmpty()) {
                // Any pending cover load from the holder's earlier post is cancelled before the
                // fallback icon is set.
                ImageLoader.clear(comicCoverImage)
                comicCoverImage.setImageResource(R.drawable.ic_launcher_foreground)
            } else {
                ImageLoader.load(comicCoverUrl).apply {
                    placeholder(R.drawable.ic_launcher_background)
                    error(R.drawable.ic_launcher_foreground)
                    circleCrop()
                    skipMemoryCache()
                }.into(comicCoverImage)
            }
            comicContainer.setOnClickListener(PostActionListener(holder, post, 2))
        } else {
            comicContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = posts.size

    /**
     * This is an inner class so the holder can pass the enclosing adapter to its click listener.
     */
    inner class MyInfoPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarImage: ImageView = view.findViewById(R.id.post_avatar)
        val usernameText: TextView = view.findViewById(R.id.post_username)
        val levelText: TextView = view.findViewById(R.id.post_user_level)
        val userTitleText: TextView = view.findViewById(R.id.post_user_title)
        val timeText: TextView = view.findViewById(R.id.post_time)
        val contentText: TextView = view.findViewById(R.id.post_content)
        val likesText: TextView = view.findViewById(R.id.post_likes)
        val repliesText: TextView = view.findViewById(R.id.post_replies)
        val comicContainer: View = view.findViewById(R.id.comic_container)
        val comicCoverImage: ImageView = view.findViewById(R.id.comic_cover)
        val comicNameText: TextView = view.findViewById(R.id.comic_name)

        init {
            // The listener is attached once at creation with the holder, the adapter and the row
            // view, and is not replaced on later binds.
            view.setOnClickListener(PostItemClickListener(this, this@MyInfoPostAdapter, view, 1))
        }
    }
}
