package g2

/** One of the user's own circle posts (get_user_circle_info), filled by Gson: property names = JSON keys. */
data class CirclePost(
    val id: String? = null,
    val username: String = "",
    val comicCoverUrl: String? = null,
    val comicName: String? = null,
    val avatarUrl: String? = null,
    val content: String = "",
    val replyTo: String? = null,
    val userTitle: String? = null,
    val time: String = "",
    val replyContent: String? = null,
    val likes: Int = 0,
    val replies: Int = 0,
    val comicId: String? = null
)
