/*
 * Binds comment rows, each with author, level, optional title, text, time and a round avatar, plus
 * an optional linked-comic card and a list of replies that can be expanded. updateComments
 * replaces the backing list, rebinds, then requests comic info for each uncached replyToId other
 * than "0". Each successful response stores a LinkedComic in linkedComics and rebinds every row,
 * so a card shows placeholder text until its entry arrives. expandedStates, keyed by comment id,
 * decides whether a row's replies are inflated, and ToggleRepliesClick receives the comment and
 * its position from each bind.
 */
package com.example.myapplication.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.tool.R
import d3.CircleCrop
import d3.ImageLoader
import e2.CommentActionListener
import e2.ItemFormatter
import f2.CommentClickListener
import f2.ToggleRepliesClick
import f2.LinkedComic
import g2.CommentData
import h2.ComicApiService
import h2.ComicResponseCallback
import network.ApiRequestFactory
import okhttp3.Request
import org.json.JSONObject

class CommentAdapter(
    commentsList: ArrayList<CommentData>,
    val itemFormatter: ItemFormatter,
    val primaryListener: CommentActionListener,
    val secondaryListener: CommentActionListener
) : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {
    /**
     * Holds the same ArrayList the caller passed in, with no copy; updateComments casts it back
     * and refills it in place.
     */
    val comments: List<CommentData> = commentsList
    val expandedStates = LinkedHashMap<String, Boolean>() // 记录展开状态，key: commentId, value: 是否展开
    /**
     * Filled by updateComments. Until a replyToId has an entry, the linked card shows placeholder text.
     */
    val linkedComics = LinkedHashMap<String, LinkedComic>() // 缓存关联信息，key: replyToId, value: LinkedComic

    /** CirclePostDetailActivity's form: the comments as maps, then a no-op and the row and reply-button callbacks. */
    constructor(comments: MutableList<Any>, onFormat: (Any) -> Unit, primary: CommentActionListener, secondary: CommentActionListener) :
        this(ArrayList<CommentData>(comments.map(CommentData::of)), ItemFormatter(0), primary, secondary)

    /** Shows [list] (fetchComments maps) in place of the comments and loads the comics they link to. */
    fun updateComments(list: List<Map<String, Any?>>) {
        (comments as ArrayList<CommentData>).run { clear(); addAll(list.map(CommentData::of)) }
        // Rebinds before any fetch starts, so new rows appear at once with placeholder comic
        // cards.
        notifyDataSetChanged()
        // Collects replyToIds, drops "0" and ids already cached, and uses distinct so each id is
        // requested once per call; e.g. ids "5","0","5","7" with "7" cached send one request, for
        // "5".
        comments.mapNotNull { it.replyToId }.filter { it != "0" && it !in linkedComics }.distinct().forEach { id ->
            ComicApiService().client.newCall(Request.Builder().url(ApiRequestFactory.build(4, "comic_info", mapOf("id" to id))).build())
                .enqueue(ComicResponseCallback<String>({ text ->
                    JSONObject(text).optJSONObject("data")?.let { d ->
                        linkedComics[id] = LinkedComic(d.optString("title"), d.optString("author"), d.optString("description"), d.optString("cover"))
                        // Reached only when the response has a "data" object; otherwise, and on
                        // failure (the empty callback), the id stays uncached and its cards keep
                        // the placeholder. The whole list is rebound because several rows can
                        // share one id.
                        notifyDataSetChanged()
                    }
                }, {}))
        }
    }

    // 评论ViewHolder定义（直接在CommentAdapter中）
    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 父评论控件
        val avatar: ImageView = view.findViewById(R.id.comment_avatar)
        val username: TextView = view.findViewById(R.id.comment_username)
        val userLevel: TextView = view.findViewById(R.id.comment_user_level)
        val userTitle: TextView = view.findViewById(R.id.comment_user_title)
        val content: TextView = view.findViewById(R.id.comment_content)
        val time: TextView = view.findViewById(R.id.comment_time)

        // 关联漫画控件
        val relatedComicLayout: LinearLayout = view.findViewById(R.id.related_comic_layout)
        val relatedComicCover: ImageView = view.findViewById(R.id.related_comic_cover)
        val relatedComicName: TextView = view.findViewById(R.id.related_comic_name)
        val relatedComicAuthor: TextView = view.findViewById(R.id.related_comic_author)
        val relatedComicDesc: TextView = view.findViewById(R.id.related_comic_desc)

        // 回复相关控件
        val toggleRepliesButton: TextView = view.findViewById(R.id.toggle_replies_button)
        val repliesContainer: LinearLayout = view.findViewById(R.id.replies_container)

        /**
         * Listeners are attached once per holder, not on every bind. Each receives this holder,
         * the adapter and a distinct code: 0 for the whole row, 1 for the comic card and 2 for the
         * reply button.
         */
        init {
            // 父评论整体点击事件
            view.setOnClickListener(CommentClickListener(this, this@CommentAdapter, 0))

            // 关联漫画点击事件
            relatedComicLayout.setOnClickListener(CommentClickListener(this, this@CommentAdapter, 1))

            // 评论布局点击事件（回复按钮）
            val replyButtonLayout: View = view.findViewById(R.id.reply_button_layout)
            replyButtonLayout.setOnClickListener(CommentClickListener(this, this@CommentAdapter, 2))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        run {
            // Inflates without attaching to parent, because RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
            CommentViewHolder(view)
        }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = comments[position]
        holder.username.text = comment.username

        // 等级，格式为 "Lv.xx"
        holder.userLevel.text = "Lv.${comment.level}"

        // 处理 UI_title 显示
        val title = comment.title
        // Both branches set visibility because holders are reused, and a row without a title must
        // not keep the previous comment's one.
        if (!title.isNullOrEmpty()) {
            holder.userTitle.text = title
            holder.userTitle.visibility = View.VISIBLE
        } else {
            holder.userTitle.visibility = View.GONE
        }

        holder.content.text = comment.content
        holder.time.text = comment.time

        // 处理默认头像裁圆
        holder.avatar.clipToOutline = true
        // The outline provider clips the view to a circle even for the default image; loaded
        // avatars are also cropped by CircleCrop. apptb shows while loading, on error and when the
        // URL is null or empty.
        holder.avatar.outlineProvider = CircleOutlineProvider()
        val avatarUrl = comment.avatarUrl
        if (!avatarUrl.isNullOrEmpty()) {
            ImageLoader.load(avatarUrl)
                .placeholder(R.mipmap.apptb)
                .error(R.mipmap.apptb)
                .transform(CircleCrop())
                .into(holder.avatar, null)
        } else {
            holder.avatar.setImageResource(R.mipmap.apptb)
        }

        // 显示关联漫画信息
        val replyToId = comment.replyToId
        // The card appears only for a non-empty id other than "0", which matches the ids
        // updateComments fetches.
        if (!replyToId.isNullOrEmpty() && replyToId != "0" && replyToId.length > 0) {  // 检查 replyToId 不为空、非 "0" 且长度大于 0
            holder.relatedComicLayout.visibility = View.VISIBLE
            val linkedComic = linkedComics[replyToId]
            if (linkedComic != null) {
                holder.relatedComicName.text = linkedComic.title
                // An empty author or introduction falls back to fixed text, so those fields never
                // show blank on a loaded card.
                holder.relatedComicAuthor.text = linkedComic.author.ifEmpty { "未知作者" }

                // 处理漫画简介为空的情况
                val introduction = linkedComic.introduction
                holder.relatedComicDesc.text = if (introduction.isEmpty()) "暂无简介" else introduction

                // 处理漫画封面图片 URL
                val coverImageUrl = linkedComic.coverUrl.let { url ->
                    if (!url.startsWith("http")) {
                        "https://mhpic.yhlibs.com$url" // 添加前缀
                    } else {
                        url // 直接使用已有 URL
                    }
                }

                // coverImageUrl was made absolute above: a value not starting with "http" gets a
                // fixed host prefixed, so "/c/1.jpg" becomes that host followed by "/c/1.jpg".
                // Values starting with "http" or "https" pass unchanged.
                ImageLoader.load(coverImageUrl)
                    .placeholder(R.mipmap.apptb)
                    .error(R.mipmap.apptb)
                    .into(holder.relatedComicCover, null)
            } else {
                // 如果有 replyToId 但没有 linkedComic，显示占位符
                holder.relatedComicName.text = "加载中..."
                // Clearing author and description keeps a recycled row from showing another
                // comic's text while this one loads.
                holder.relatedComicAuthor.text = ""
                holder.relatedComicDesc.text = ""
                holder.relatedComicCover.setImageResource(R.mipmap.apptb)
            }
        } else {
            holder.relatedComicLayout.visibility = View.GONE
        }

        // 处理回复部分（在父评论内直接处理回复列表）
        val replies = comment.replies
        if (replies.isNotEmpty()) {
            holder.toggleRepliesButton.visibility = View.VISIBLE
            val replyCount = replies.size
            // A comment with no entry counts as collapsed, so new or refreshed comments start
            // collapsed.
            val isExpanded = expandedStates[comment.id] ?: false
            holder.toggleRepliesButton.text = if (isExpanded) "收起回复" else "展开$replyCount 条回复"
            // Set on every bind, because the listener captures this comment and position.
            holder.toggleRepliesButton.setOnClickListener(ToggleRepliesClick(this, comment, position))

            if (isExpanded) {
                holder.repliesContainer.visibility = View.VISIBLE
                // Old reply views are removed first, so each bind of an expanded row inflates
                // every reply anew without duplicating them.
                holder.repliesContainer.removeAllViews()
                replies.forEach { reply ->
                    val replyView = LayoutInflater.from(holder.itemView.context)
                        .inflate(R.layout.item_reply, holder.repliesContainer, false)
                    val replyAvatar = replyView.findViewById<ImageView>(R.id.reply_avatar)
                    val replyUsername = replyView.findViewById<TextView>(R.id.reply_username)
                    val replyUserLevel = replyView.findViewById<TextView>(R.id.reply_user_level)
                    val replyUserTitle = replyView.findViewById<TextView>(R.id.reply_user_title)
                    val replyTime = replyView.findViewById<TextView>(R.id.reply_time)
                    val replyContent = replyView.findViewById<TextView>(R.id.reply_content)

                    replyUsername.text = reply.username
                    replyUserLevel.text = "Lv.${reply.level}"

                    // 处理 UI_title 显示（子评论中的 UI_title）
                    val replyTitle = reply.title
                    if (!replyTitle.isNullOrEmpty()) {
                        replyUserTitle.text = replyTitle
                        replyUserTitle.visibility = View.VISIBLE
                    } else {
                        replyUserTitle.visibility = View.GONE
                    }

                    replyTime.text = reply.time
                    replyContent.text = reply.content

                    // Reply avatars always show the default image, rounded by ReplyOutlineProvider
                    // rather than by an image transform.
                    replyAvatar.setImageResource(R.mipmap.apptb)
                    replyAvatar.clipToOutline = true
                    replyAvatar.outlineProvider = ReplyOutlineProvider()

                    holder.repliesContainer.addView(replyView)
                }
            } else {
                holder.repliesContainer.visibility = View.GONE
                // Clearing the views on collapse means a recycled holder never carries replies
                // from another comment.
                holder.repliesContainer.removeAllViews()
            }
        } else {
            // With no replies, both the toggle and the container are hidden.
            holder.toggleRepliesButton.visibility = View.GONE
            holder.repliesContainer.visibility = View.GONE
            holder.repliesContainer.removeAllViews()
        }
    }

    override fun getItemCount() = comments.size


}
