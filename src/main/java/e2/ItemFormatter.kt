package e2

import android.content.Intent
import android.util.Log
import com.example.myapplication.ChapterReadActivity
import g2.ReadingHistoryItem
import j2.LocalStore

/**
 * Small callbacks by id: 1 the reading record was not sent; 2 the chapter list (fetchComicInfo) and
 * 3 the remote record (syncRecord) failed to load (each gets the error String); 15 a tapped
 * g2.ReadingHistoryItem opens its chapter in the reader.
 */
class ItemFormatter(private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (id != 15) {
            Log.e("ChapterReadActivity", "请求失败($id): $value")
            return
        }
        val item = value as ReadingHistoryItem
        val ctx = LocalStore.current()?.context ?: return
        ctx.startActivity(Intent(ctx, ChapterReadActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("comic_id", item.comicId)
            .putExtra("chapter_id", item.chapterId)
            .putExtra("chapter_name", item.chapterName))
    }
}
