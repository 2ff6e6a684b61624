package g2

import kotlinx.serialization.Serializable

/** One comic named in an update event of the comic-update stream. */
@Serializable
data class ComicUpdateItem(val id: String = "", val name: String = "")
