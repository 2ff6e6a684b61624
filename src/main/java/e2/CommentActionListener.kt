package e2

/** A CommentAdapter callback; it gets the comment as its map (fetchComments keys). */
typealias CommentActionListener = (Any) -> Unit
