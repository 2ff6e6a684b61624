package e2

import android.util.Log
import com.example.myapplication.ChapterReadActivity
import org.json.JSONObject

/**
 * The reader's service callbacks by id: 4 the chapter's page URLs (List<String>) / 5 its error String;
 * 0 the next chapter's pages, appended / 1 its error; 6 the rewarded-ad config (org.json.JSONObject,
 * also kept for when it can't be had) / 7 its error; 10 the user's remote records (List<JSONObject>):
 * the one of this chapter restores its page.
 */
class ComicCallback(private val activity: ChapterReadActivity, private val id: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        val a = activity
        when (id) {
            4 -> {
                a.images = ArrayList(p1 as List<String>)
                a.onChapterLoaded()
            }
            5 -> a.showError("加载失败: $p1")
            0 -> {
                val urls = p1 as List<String>
                val start = a.images.size
                a.images.addAll(urls)
                a.imagesRecyclerView.adapter?.notifyItemRangeInserted(start, urls.size)
                a.isLoadingNext = false
                a.updatePageNumber()
            }
            1 -> {
                Log.e("ChapterReadActivity", "加载下一章失败: $p1")
                a.isLoadingNext = false
            }
            6, 7 -> {
                val prefs = a.sharedPreferencesManager
                val config = if (id == 6) (p1 as JSONObject).also {
                    prefs.editor.putString(a.PREF_KEY_REWARDED_AD_CONFIG, it.toString()).apply()
                } else JSONObject(prefs.getString(a.PREF_KEY_REWARDED_AD_CONFIG, "{}"))
                a.maxViewsPerDay = config.optInt("max_views_per_day", a.maxViewsPerDay)
                a.adDelaySeconds = config.optInt("ad_delay_seconds", a.adDelaySeconds)
                a.adLoadPending = false
                a.checkRewardedAd()
            }
            10 -> {
                val record = (p1 as List<JSONObject>).firstOrNull {
                    it.optString("comicId") == a.comicId && it.optString("chapterId") == a.chapterId
                } ?: return
                val idx = record.optInt("page") - 1
                if (idx in 0 until a.images.size) a.imagesRecyclerView.scrollToPosition(idx)
            }
        }
    }
}
