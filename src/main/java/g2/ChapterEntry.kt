package g2

/** One chapter of the comic being read, in reading order. */
data class ChapterEntry(val id: String, val name: String)
