/*
 * Shows one circle post taken from the "extra_post" parcelable extra, together with its comment
 * list and a box for writing new comments or replies. onCreate fills the header from the post and
 * starts several ComicApiService lookups whose callbacks only adjust header views. It then wires
 * the comment adapter and the input controls, and calls loadComments once. Fields carry the shared
 * state: replyTarget and replyCommentId decide what a new comment answers, relatedWorkId holds a
 * work picked in SearchComicActivity under request code 1002, and isLoadingComments stops
 * loadComments from overlapping itself. A successful submitComment clears that state and reloads
 * the first page of comments.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h2.ComicApiService
import com.bd.tool.R
import com.example.myapplication.adapter.CommentAdapter
import d3.CircleCrop
import d3.ImageLoader
import model.CirclePost
import model.ReplyTarget
import j2.LocalStore

class CirclePostDetailActivity : AppCompatActivity() {

    private lateinit var postAvatar: ImageView
    private lateinit var postContent: TextView
    private lateinit var postUsername: TextView
    private lateinit var postUserLevel: TextView
    private lateinit var postUserTitle: TextView
    private lateinit var postTime: TextView
    private lateinit var postLikes: TextView
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var commentsAdapter: CommentAdapter
    private lateinit var loadingProgress: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var emptyCommentsText: TextView
    private lateinit var commentInput: EditText
    private lateinit var publishButton: TextView
    private lateinit var commentIcon: ImageView
    private lateinit var relatedWorkLayout: LinearLayout
    private lateinit var relatedWorkCover: ImageView
    private lateinit var relatedWorkTitle: TextView
    private lateinit var replyTargetLayout: LinearLayout
    private lateinit var replyTargetUsername: TextView
    
    // 当前选中的评论ID（用作 postComment 的 replyId）
    private var replyCommentId: String? = null
    // 分页游标
    private var pageToken: String? = null
    private var pageCursor: String? = null
    
    // 回复目标
    private var replyTarget: ReplyTarget? = null

    // 评论关联的作品ID（SearchComicActivity 选择，请求码 1002）
    private var relatedWorkId: String? = null
    
    // 是否已加载过评论
    private var commentsLoaded = false
    
    /**
     * Backing list handed to CommentAdapter when it is built; loadComments clears it before
     * passing each new page to updateComments.
     */
    private val comments = mutableListOf<Any>()
    private var post: CirclePost? = null
    /**
     * Sent as the limit of every comments request.
     */
    private val pageSize = 20
    
    private var isLoadingComments = false  // 是否正在加载评论（在 loadComments 方法中使用）
    
    private lateinit var comicApiService: ComicApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_circle_post_detail)

        // 初始化API服务
        comicApiService = ComicApiService()

        // 获取传递的帖子数据
        val postData = intent.getParcelableExtra<CirclePost>("extra_post")
        // This id is only logged at the end of onCreate; everything else reads the id from post.
        // Without extra_post the header stays unfilled and loadComments goes straight to its error
        // view.
        val postId = intent.getStringExtra("extra_post_id")

        if (postData != null) {
            post = postData
        }

        // 初始化UI组件
        val backButton = findViewById<ImageView>(R.id.back_button)
        postContent = findViewById(R.id.post_content)
        postUsername = findViewById(R.id.post_username)
        postUserLevel = findViewById(R.id.post_user_level)
        postUserTitle = findViewById(R.id.post_user_title)
        postTime = findViewById(R.id.post_time)
        postLikes = findViewById(R.id.post_likes)
        commentsRecyclerView = findViewById(R.id.comments_recycler_view)
        loadingProgress = findViewById(R.id.loading_progress)
        errorLayout = findViewById(R.id.error_layout)
        errorText = findViewById(R.id.error_text)
        emptyCommentsText = findViewById(R.id.empty_comments_text)
        
        // 返回按钮
        backButton.setOnClickListener {
            finish()
        }

        // 设置帖子内容
        val currentPost = post
        // Header fields are filled only when a post was passed, and every lookup below uses this
        // post's userId.
        if (currentPost != null) {
            val comicName = currentPost.comicName
            val comicCover = currentPost.comicCover
            val userId = currentPost.userId
            
            val displayUsername = currentPost.username
            postUsername.text = displayUsername

            // 设置用户等级
            val level = currentPost.level
            // The level starts from the post's value; fetchUserStats may overwrite it, but it is
            // only called in the unknown-name branch below.
            postUserLevel.text = "Lv.$level"

            // 设置用户称号
            val title = currentPost.title
            // A null or empty title hides the view, which lets the badge lookup further down fill
            // it in later.
            if (title != null && title.isNotEmpty()) {
                postUserTitle.text = title
                postUserTitle.visibility = android.view.View.VISIBLE
            } else {
                postUserTitle.visibility = android.view.View.GONE
            }

            // 如果用户名是"未知用户"或为空，尝试从用户信息接口获取真实用户名
            if (displayUsername == "未知用户" || displayUsername.isEmpty()) {
                val session = LocalStore.getInstance(this)
                // Compares the post author with the logged-in user id in LocalStore to choose
                // between local profile data and a network lookup.
                val isCurrentUser = userId == session.getUserId()
                
                    if (isCurrentUser) {
                        // 如果是当前用户，使用本地存储的用户名
                        val nickname = session.getNickname()
                        val fallbackName = session.username()
                        // Tries the stored nickname, then the stored username, then the
                        // placeholder; for example nickname "" and username "abc" gives "abc".
                        val resolvedName = if (nickname != null && nickname.isNotEmpty()) {
                            nickname
                        } else {
                            fallbackName ?: "未知用户"
                        }
                        runOnUiThread {
                            postUsername.text = resolvedName
                        }
                    } else {
                        // 如果不是当前用户，调用接口获取真实用户名
                        comicApiService.fetchUserProfile(
                        userId = userId,
                        onSuccess = { nickname, gender, avatar, signature ->
                                runOnUiThread {
                                // 使用接口返回的真实用户名
                                postUsername.text = nickname ?: "未知用户"
                            }
                        },
                        onError = { error ->
                                runOnUiThread {
                                // 接口失败，保持显示"未知用户"
                            }
                        }
                    )
                }
                
                // 获取用户统计信息（等级、经验值等）
                comicApiService.fetchUserStats(
                    userId = userId,
                    onSuccess = { apiLevel, exp, expToNext ->
                        runOnUiThread {
                            // 更新等级显示为接口返回的准确等级
                            postUserLevel.text = "Lv.$apiLevel"
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            // 静默处理错误，使用传入的等级
                        }
                    }
                )
            }

            // 设置时间
            val time = currentPost.time
            // Turns the timestamp into a relative label in whole units, largest unit first. A post
            // 3 h 20 min old gives diff 12,000,000 ms, days 0 and hours 3, so the label is "3小时前".
            // A future time gives a negative diff and falls through to "刚刚". Text that does not
            // match the pattern makes parse throw, and the catch then shows the raw string. The
            // pattern is read in the device's default time zone.
            try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = sdf.parse(time)
                val now = System.currentTimeMillis()
                val diff = now - date.time
                val minutes = diff / (1000 * 60)
                val hours = diff / (1000 * 60 * 60)
                val days = diff / (1000 * 60 * 60 * 24)

                postTime.text = when {
                    days > 0 -> "${days}天前"
                    hours > 0 -> "${hours}小时前"
                    minutes > 0 -> "${minutes}分钟前"
                    else -> "刚刚"
                }
            } catch (e: Exception) {
                postTime.text = time
            }

            // 设置帖子内容
            postContent.text = currentPost.content

            // 设置点赞数
            postLikes.text = currentPost.likes.toString()

            // 设置关联作品显示
            val postComicContainer = findViewById<android.widget.LinearLayout>(R.id.post_comic_container)
            val postComicCover = findViewById<android.widget.ImageView>(R.id.post_comic_cover)
            val postComicName = findViewById<android.widget.TextView>(R.id.post_comic_name)

            // The related-work row appears only when the post has a non-empty comic name and a
            // comicId; otherwise it is hidden, so no tap can open the catalog without an id.
            if (comicName != null && comicName.isNotEmpty() && currentPost.comicId != null) {
                postComicContainer.visibility = android.view.View.VISIBLE
                postComicName.text = comicName
                
                // 加载封面图片
                if (comicCover != null && comicCover.isNotEmpty()) {
                    // Values that do not start with "http" are treated as relative paths and
                    // prefixed with a fixed image host; full http or https URLs are used
                    // unchanged.
                    val fullCoverUrl = if (comicCover.startsWith("http")) {
                        comicCover
                    } else {
                        "https://mhpic.yhlibs.com$comicCover"
                    }
                    ImageLoader.load(fullCoverUrl)
                        .placeholder(R.mipmap.apptb)
                        .error(R.mipmap.apptb)
                        .apply { noFade = true }
                        .into(postComicCover, null)
                } else {
                    postComicCover.setImageResource(R.mipmap.apptb)
                }
                
                // 设置点击事件：跳转到作品目录
                postComicContainer.setOnClickListener {
                    // comic_id and comic_name are the keys ComicCatalogActivity reads for its
                    // request and its title.
                    val intent = android.content.Intent(this, ComicCatalogActivity::class.java).apply {
                        putExtra("comic_id", currentPost.comicId)
                        putExtra("comic_name", comicName ?: "未知作品")
                        putExtra("comic_cover", comicCover ?: "")
                        putExtra("comic_type", 0)
                    }
                    startActivity(intent)
                }
                
                // 封面布局完成后刷新
                postComicCover.post {
                    // Asks for a fresh layout pass on the next frame, after the image load has
                    // been started.
                    postComicCover.requestLayout()
                }
            } else {
                postComicContainer.visibility = android.view.View.GONE
            }

            // 检查关注状态
            val session = LocalStore.getInstance(this)
            // A missing token is sent as an empty string; the follow result does not change any
            // view.
            val token = session.getUserToken() ?: ""
            comicApiService.fetchFollowStatus(
                userId = userId,
                me = token,
                onSuccess = { followed ->
                    runOnUiThread {
                        // 只记录关注状态
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        // 静默处理错误
                    }
                }
            )


            // 获取用户徽章信息（用户称号）
            comicApiService.fetchUserBadge(
                userId = userId,
                onSuccess = { badgeTitle, badgeSubtitle, icon1, icon2 ->
                    runOnUiThread {
                        // 如果帖子数据中没有称号，则使用徽章信息
                        if (postUserTitle.visibility == android.view.View.GONE || postUserTitle.text.isEmpty()) {
                            // Fills the title from the badge only when the post supplied none, so
                            // a title from the post always wins over the badge.
                            if (badgeTitle != null && badgeTitle.isNotEmpty()) {
                                postUserTitle.text = badgeTitle
                                postUserTitle.visibility = android.view.View.VISIBLE
                            }
                        }
                    }
                },
                onError = { error ->
                    runOnUiThread {
                        // 静默处理错误
                    }
                }
            )
        }

        // 加载用户头像（圆形裁剪）
        postAvatar = findViewById(R.id.post_avatar)
        
        // 确保 ImageView 使用圆形裁剪
        postAvatar.clipToOutline = true
        // Clips the avatar to an oval sized from the view's current bounds. The resource set
        // directly in the else branch below goes through no CircleCrop, so this outline is what
        // makes it round.
        postAvatar.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        
        if (currentPost != null) {
            val avatarUrl = currentPost.avatarUrl
            if (avatarUrl != null && avatarUrl.isNotEmpty()) {
                ImageLoader.load(avatarUrl)
                    .placeholder(R.mipmap.apptb)
                    .error(R.mipmap.apptb)
                    .transform(CircleCrop())
                    .into(postAvatar, null)
            } else {
                postAvatar.setImageResource(R.mipmap.apptb)
            }
        }

        // 初始化评论列表适配器
        commentsAdapter = CommentAdapter(comments,
            { },
            { comment ->
                // 点击评论条目：如果是子级评论，由Adapter内部处理；如果是父级评论，记录评论ID
                if ((comment as? Map<String, Any?>)?.get("isChild") == true) {
                    // 点击子评论，不需要额外处理
                } else {
                    // A top-level row stores its id, taken from "id" or else "commentId", and
                    // submitComment sends it as replyId; tapping a child row (isChild == true)
                    // leaves the stored id as it was.
                    val commentId = (comment as? Map<String, Any?>)?.get("id")?.toString()
                        ?: (comment as? Map<String, Any?>)?.get("commentId")?.toString()
                    
                    if (commentId != null) {
                        replyCommentId = commentId
                    } else {
                        android.util.Log.w("CirclePostDetailActivity", "无法获取评论ID，回复功能可能无法正常工作")
                    }
                }
            },
            { comment ->
                // 点击"回复"按钮：回复当前评论
                val commentMap = comment as? Map<String, Any?>
                val commentId = commentMap?.get("id")?.toString() 
                    ?: commentMap?.get("commentId")?.toString()
                val username = commentMap?.get("username")?.toString() ?: "用户"
                val content = commentMap?.get("content")?.toString()
                
                // A reply needs an id; the username falls back to "用户" and content may stay null.
                // The banner and the hint both show the chosen name.
                if (commentId != null) {
                    // 设置回复目标
                    replyTarget = ReplyTarget(id = commentId, username = username, content = content)
                    // 显示回复提示
                    replyTargetLayout.visibility = android.view.View.VISIBLE
                    replyTargetUsername.text = "回复 $username："
                    // 聚焦输入框
                    commentInput.requestFocus()
                    commentInput.hint = "回复 $username..."
                } else {
                    Toast.makeText(this, "无法获取评论信息", Toast.LENGTH_SHORT).show()
                }
            }
        )
        commentsRecyclerView.layoutManager = LinearLayoutManager(this)
        commentsRecyclerView.adapter = commentsAdapter

        // 显示评论列表
        commentsRecyclerView.visibility = android.view.View.VISIBLE
        // These defaults last only until loadComments runs at the end of onCreate and switches to
        // the progress bar.
        loadingProgress.visibility = android.view.View.GONE
        errorLayout.visibility = android.view.View.GONE
        emptyCommentsText.visibility = android.view.View.GONE

        // 错误重试
        errorLayout.setOnClickListener {
            // 重新加载评论
            loadComments()
        }

        // 评论输入相关
        commentInput = findViewById(R.id.comment_input)
        publishButton = findViewById(R.id.publish_button)
        commentIcon = findViewById(R.id.comment_icon)
        replyTargetLayout = findViewById(R.id.reply_target_layout)
        replyTargetUsername = findViewById(R.id.reply_target_username)
        val cancelReplyButton = findViewById<ImageView>(R.id.cancel_reply_button)
        relatedWorkLayout = findViewById(R.id.related_work_layout)
        relatedWorkCover = findViewById(R.id.related_work_cover)
        relatedWorkTitle = findViewById(R.id.related_work_title)
        val removeRelatedWork = findViewById<ImageView>(R.id.remove_related_work)
        
        // 移除关联作品
        removeRelatedWork.setOnClickListener {
            // Clears only the work picked on this screen; submitComment then falls back to the
            // post's own relatedWorkId.
            relatedWorkId = null
            relatedWorkLayout.visibility = android.view.View.GONE
        }

        // 取消回复按钮
        cancelReplyButton.setOnClickListener {
            clearReplyTarget()
        }
        
        // 评论输入框失去焦点时收起软键盘
        commentInput.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        
        // 评论图标按钮点击：选择关联作品
        commentIcon.setOnClickListener {
            // 打开搜索漫画界面选择作品
            val intent = android.content.Intent(this, com.example.myapplication.module.SearchComicActivity::class.java)
            // The pick comes back in onActivityResult, which checks for this same code.
            startActivityForResult(intent, 1002) // 1002是请求码
        }

        // 发送按钮
        publishButton.setOnClickListener {
            submitComment()
        }
        
        // 发表评论：实现评论提交功能
        commentInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                submitComment()
                true
            } else {
                false
            }
        }

        // 加载评论
        loadComments()

        android.util.Log.d("CirclePostDetailActivity", "动态详情页面已启动，postId: $postId")
    }

    /**
     * 加载第一页评论
     */
    private fun loadComments() {
        // The flag is cleared on every path that ends a load, including the missing-id case, so a
        // later call can run again.
        if (isLoadingComments) {
            return  // 防止重复加载
        }

        isLoadingComments = true

        commentsRecyclerView.visibility = android.view.View.GONE
        loadingProgress.visibility = android.view.View.VISIBLE  // 显示加载指示器
        errorLayout.visibility = android.view.View.GONE
        emptyCommentsText.visibility = android.view.View.GONE

        // Without a post id no request is sent, and a retry tap reaches this same branch.
        val postId = post?.id
        if (postId == null) {
            runOnUiThread {
                isLoadingComments = false
                showError("加载评论失败")
            }
            return
        }

        // 主评论列表请求：调用 ComicApiService.fetchComments，并通过回调处理解析
        comicApiService.fetchComments(
            offset = 1, // 第一页
            limit = pageSize,
            postId = postId,
            onSuccess = { commentsList, nextOffset, lastPageCursor, allCount ->
                runOnUiThread {
                    // The request asked for offset 1 with limit pageSize. On success the list is
                    // replaced rather than appended, so each call shows only the first page, and
                    // the returned cursor is stored in pageToken.
                    isLoadingComments = false
                    commentsLoaded = true

                    // 隐藏加载指示器
                    loadingProgress.visibility = android.view.View.GONE
                    commentsRecyclerView.visibility = android.view.View.VISIBLE

                    // 保存分页游标
                    pageToken = lastPageCursor

                    // 清空旧数据然后填充新数据
                    comments.clear()
                    commentsAdapter.updateComments(commentsList)

                    // An empty page shows the empty text while the list itself stays visible.
                    if (commentsList.isEmpty()) {
                        emptyCommentsText.visibility = android.view.View.VISIBLE
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    isLoadingComments = false
                    // Every request failure goes to showError, which leaves only the error area
                    // visible.
                    showError("加载评论失败: $error")
                    android.util.Log.e("CirclePostDetailActivity", "加载评论失败: $error")
                }
            }
        )
    }

    /**
     * Puts the four comment-area views into the error state; the next loadComments call reverses
     * this by hiding the error and showing the progress bar.
     */
    private fun showError(message: String) {
        errorLayout.visibility = android.view.View.VISIBLE
        errorText.text = message
        commentsRecyclerView.visibility = android.view.View.GONE
        emptyCommentsText.visibility = android.view.View.GONE
        loadingProgress.visibility = android.view.View.GONE
    }
    
    // 清除回复目标
    private fun clearReplyTarget() {
        // Resets only the reply banner and hint; replyCommentId is a separate field and keeps its
        // value.
        replyTarget = null
        replyTargetLayout.visibility = android.view.View.GONE
        replyTargetUsername.text = ""
        commentInput.hint = "写下你的评论..."
    }
    
    // 提交评论
    private fun submitComment() {
        // Checks run in this order: non-empty trimmed text, a post id, a logged-in session, then a
        // non-empty user id. The first failure shows a toast and returns without sending anything,
        // and the typed text stays in the box.
        val commentText = commentInput.text.toString().trim()
        if (commentText.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }

        val postId = post?.id ?: run {
            Toast.makeText(this, "无法发送评论，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // 检查登录状态
        val session = LocalStore.getInstance(this)
        // Both login checks open MyActivity instead of sending.
        if (!session.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            val intent = android.content.Intent(this, MyActivity::class.java)
            startActivity(intent)
            return
        }

        // The comment targets the reply target's id when one is set, otherwise the post id. The
        // related work is the one picked here, or else the post's relatedWorkId. replyId is "0"
        // while no comment row has been tapped.
        val userId = session.getUserId()
        if (userId.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            val intent = android.content.Intent(this, MyActivity::class.java)
            startActivity(intent)
            return
        }

        // 确定目标ID（replyTarget 的 id 或 postId）
        val targetId = replyTarget?.id ?: postId
        
        // 使用选择的关联作品，否则使用当前帖子的 relatedWorkId
        val relatedWorkIdToUse = relatedWorkId ?: post?.relatedWorkId

        // 使用 ComicApiService.postComment 发送评论
        comicApiService.postComment(
            content = commentText,
            userId = userId,
            targetId = targetId,
            relatedWorkId = relatedWorkIdToUse,
            replyId = replyCommentId ?: "0",
            replyUserId = replyTarget?.id,
            replyUserName = replyTarget?.username,
            replyContent = replyTarget?.content,
            onSuccess = {
                runOnUiThread {
                    // 清空输入框
                    commentInput.setText("")
                    // 隐藏关联作品
                    relatedWorkId = null
                    // On success the input text, picked work and reply banner are all reset and
                    // the first page is reloaded; if a load is already running, the loadComments
                    // guard skips that reload.
                    relatedWorkLayout.visibility = android.view.View.GONE
                    relatedWorkCover.setImageResource(R.mipmap.apptb)
                    relatedWorkTitle.text = ""
                    // 清除回复目标
                    clearReplyTarget()
                    
                    // 刷新评论列表
                    loadComments()
                    
                    Toast.makeText(this, "评论发送成功", Toast.LENGTH_SHORT).show()
                }
            },
            onError = { error ->
                runOnUiThread {
                    // On failure the text, picked work and reply target all stay in place, so the
                    // user can send again.
                    Toast.makeText(this, "评论发送失败: $error", Toast.LENGTH_SHORT).show()
                    android.util.Log.e("CirclePostDetailActivity", "评论发送失败: $error")
                }
            }
        )
    }

    // 选择的关联作品显示在关联作品栏，随下一条评论发送
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful 1002 result with data is handled. The chosen work replaces any earlier
        // pick and is kept until it is sent or removed.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            // A result without comic_id sets relatedWorkId to null, so submitComment would then
            // use the post's relatedWorkId.
            relatedWorkId = data.getStringExtra("comic_id")
            relatedWorkTitle.text = data.getStringExtra("comic_name")
            ImageLoader.load(data.getStringExtra("comic_cover")).placeholder(R.mipmap.apptb)
                .error(R.mipmap.apptb).into(relatedWorkCover, null)
            relatedWorkLayout.visibility = android.view.View.VISIBLE
        }
    }
}
