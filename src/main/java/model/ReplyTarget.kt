package model

/** The comment a new comment answers: its id, its writer's name and its text. */
data class ReplyTarget(val id: String, val username: String, val content: String?)
