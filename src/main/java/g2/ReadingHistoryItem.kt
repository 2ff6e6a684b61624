package g2

/** One reading record (get_read_record), filled by Gson from its keys. */
class ReadingHistoryItem(
    val comicId: String = "",
    val chapterId: String = "",
    val comicName: String = "",
    val chapterName: String = "",
    val cover: String = "",
    val progress: Int = 0,
    val lastReadTime: String = ""
)
