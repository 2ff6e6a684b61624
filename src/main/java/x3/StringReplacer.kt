package x3

object StringReplacer {
    @JvmStatic
    fun replace(text: String, old: String, new: String): String = text.replace(old, new)
}
