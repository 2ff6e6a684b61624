package f2

/** A comment's linked comic as its card shows it: title, author, description and cover URL. */
class LinkedComic(val title: String, val author: String, val introduction: String, val coverUrl: String)
