package g2

/** One comment (or reply) of a post, read from its fetchComments map, which [map] keeps. */
class CommentData(
    val id: String,
    val username: String,
    val level: Int,
    val title: String?,
    val content: String,
    val time: String,
    val avatarUrl: String?,
    val replyToId: String?,
    val replies: List<CommentData>,
    val map: Map<String, Any?>
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun of(comment: Any?): CommentData {
            val m = comment as Map<String, Any?>
            fun s(key: String) = m[key]?.toString()
            return CommentData(s("id") ?: "", s("username") ?: "", (m["level"] as? Number)?.toInt() ?: 0, s("title"),
                s("content") ?: "", s("time") ?: "", s("avatarUrl"), s("replyToId"),
                (m["replies"] as? List<*>)?.map(::of) ?: emptyList(), m)
        }
    }
}
