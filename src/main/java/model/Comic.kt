package model

/** A comic as lists and adapters show it. */
data class Comic(
    val id: String,
    val title: String,
    val author: String = "",
    val description: String = "",
    val coverUrl: String = ""
)
