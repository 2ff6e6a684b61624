package e2

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.ChapterReadActivity

/**
 * The reader's posted tasks by id: 1 (3 s after opening) hides the banner container when no banner
 * has shown; 5 (after the configured delay) and 6 show the ad-unlock dialog; 7 today's views reached
 * the limit: today becomes ad-free; 9 one step of auto reading, repeated until stopped.
 */
class DelayedRunnable(private val activity: ChapterReadActivity, private val id: Int) : Runnable {
    override fun run() {
        val a = activity
        when (id) {
            1 -> if (!a.bannerShown) a.bannerAdContainer?.visibility = View.GONE
            5, 6 -> if (!a.isFinishing) a.showUnlockDialog()
            7 -> {
                a.sharedPreferencesManager.editor.putString(a.PREF_KEY_AD_FREE_DATE, ChapterReadActivity.today()).apply()
                AlertDialog.Builder(a).setMessage("今日广告观看次数已达上限，今日免广告阅读").setPositiveButton("确定", null).show()
            }
            9 -> {
                val vertical = a.readingMode == a.VERTICAL_MODE
                a.imagesRecyclerView.scrollBy(if (vertical) 0 else a.DEFAULT_PAGE_STEP, if (vertical) a.DEFAULT_PAGE_STEP else 0)
                a.uiHandler?.postDelayed(this, a.POLL_INTERVAL_MS)
            }
        }
    }
}
