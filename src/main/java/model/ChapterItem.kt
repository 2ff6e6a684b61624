package model

/** One chapter of a comic, in reading order. */
data class ChapterItem(val chapId: String, val chapName: String)
