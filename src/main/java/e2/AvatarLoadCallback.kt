package e2

import com.example.myapplication.ChapterReadActivity
import com.example.myapplication.UserProfileActivity
import g2.ChapterEntry
import j2.LocalStore
import model.ChapterItem

/**
 * Success callbacks by id: 7 `(UserProfileActivity, LocalStore)` gets fetchAvatar's raw JSON and stores
 * and shows the avatar; 1 `(ChapterReadActivity, chapter id opened)` gets the comic's chapters
 * (List<model.ChapterItem>) for next-chapter loading and the catalog panel.
 */
class AvatarLoadCallback(private val id: Int, private val owner: Any, private val arg: Any) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        if (id == 7) {
            val a = owner as UserProfileActivity
            val url = a.parseAvatarUrl(p1 as String)
            if (url.isEmpty()) return
            (arg as LocalStore).editor.putString("avatar_url", url).apply()
            a.displayAvatar(url)
            return
        }
        val a = owner as ChapterReadActivity
        @Suppress("UNCHECKED_CAST")
        val list = p1 as List<ChapterItem>
        a.chapters = list.map { ChapterEntry(it.chapId, it.chapName) }
        a.currentChapterIndex = a.chapters.indexOfFirst { it.id == arg }
        a.hasMoreChapters = a.currentChapterIndex < a.chapters.size - 1
    }
}
