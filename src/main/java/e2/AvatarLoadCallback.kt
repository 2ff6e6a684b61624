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
    override fun invoke(result: Any?) {
        if (id == 7) {
            val activity = owner as UserProfileActivity
            val url = activity.parseAvatarUrl(result as String)
            if (url.isEmpty()) return
            (arg as LocalStore).editor.putString("avatar_url", url).apply()
            activity.displayAvatar(url)
            return
        }
        val activity = owner as ChapterReadActivity
        @Suppress("UNCHECKED_CAST")
        val list = result as List<ChapterItem>
        activity.chapters = list.map { ChapterEntry(it.chapId, it.chapName) }
        activity.currentChapterIndex = activity.chapters.indexOfFirst { it.id == arg }
        activity.hasMoreChapters = activity.currentChapterIndex < activity.chapters.size - 1
    }
}
