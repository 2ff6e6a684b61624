/*
 * Each instance serves one reader button, chosen by the id given at construction, and reads or
 * writes ChapterReadActivity's state directly. Settings and night mode persist their choice
 * through sharedPreferencesManager, the catalog builds a ChapterAdapter over the activity's
 * chapters, and the rewarded-ad listener counts views per day to grant an ad-free day.
 */
package e2

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.myapplication.ChapterReadActivity
import com.example.myapplication.adapter.ChapterAdapter
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.reward.YFRewardAd
import com.zenriria.listener.AdError
import com.zenriria.listener.YFRewardAdListener
import model.ChapterItem

/**
 * The reader's clicks by id: 0 settings (reading mode, volume-key paging); 2 overlay and 3 close hide
 * the catalog; 4 the unlock dialog's close; 5 watch the rewarded ad; 6 back; 7 open the catalog;
 * 8 previous page; 9 auto read on/off; 10 next page; 11 night mode on/off (stored in is_night_mode).
 */
class ActionClickListener(private val activity: ChapterReadActivity, private val id: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        val a = activity
        when (id) {
            0 -> settings()
            2, 3 -> a.hideCatalog()
            4 -> {
                a.unlockDialog?.dismiss()
                a.unlockDialog = null
            }
            // The ad user id falls back to an empty string when none is stored; the reward arrives
            // in RewardListener.
            5 -> YFRewardAd(YFAdBuilder.Builder().setAdId("YOUR_REWARD_AD_ID")
                .setUserId(a.sharedPreferencesManager.getUserId() ?: "").build(), a, RewardListener())
            6 -> a.finish()
            7 -> openCatalog()
            8 -> a.scrollPrevious()
            9 -> {
                val on = !a.btnAutoRead.isSelected
                a.btnAutoRead.isSelected = on
                a.btnAutoRead.text = if (on) "停止阅读" else "自动阅读"
                // removeCallbacksAndMessages(null) drops everything queued on the handler, so
                // switching off stops a pending auto-read step and switching on never leaves two
                // running.
                a.uiHandler?.removeCallbacksAndMessages(null)
                if (on) a.uiHandler?.post(DelayedRunnable(a, 9))
            }
            10 -> a.scrollNext()
            11 -> {
                a.isNightMode = !a.isNightMode
                a.sharedPreferencesManager.editor.putString("is_night_mode", a.isNightMode.toString()).apply()
                a.applyNightMode()
            }
        }
    }

    private fun settings() {
        val a = activity
        // vertical is captured before the dialog opens, so both the labels and the toggle below
        // follow the mode at that moment.
        val vertical = a.readingMode == a.VERTICAL_MODE
        val items = arrayOf(if (vertical) "切换为横向翻页" else "切换为竖向翻页",
            if (a.volumeKeyPaging) "关闭音量键翻页" else "开启音量键翻页")
        AlertDialog.Builder(a).setTitle("阅读设置").setItems(items) { _, which ->
            if (which == 0) {
                a.readingMode = if (vertical) a.HORIZONTAL_MODE else a.VERTICAL_MODE
                a.sharedPreferencesManager.editor.putString("reading_mode", a.readingMode).apply()
                // The new orientation follows the new mode: leaving vertical applies
                // LinearLayoutManager.HORIZONTAL, and vice versa.
                a.applyOrientation(if (vertical) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL)
            } else {
                // Only the activity's field flips; nothing is written to preferences here.
                a.volumeKeyPaging = !a.volumeKeyPaging
            }
        }.show()
    }

    /** Slides the catalog in; a tapped chapter is loaded in place of the one read. */
    private fun openCatalog() {
        val a = activity
        if (a.chapters.isEmpty()) return Toast.makeText(a, "目录加载中", Toast.LENGTH_SHORT).show()
        val items = a.chapters.map { ChapterItem(it.id, it.name) }
        a.catalogRecyclerView.layoutManager = LinearLayoutManager(a)
        a.catalogRecyclerView.adapter = ChapterAdapter(items, a.chapterId) { c ->
            a.hideCatalog()
            // indexOf finds the tapped item in items, whose order matches activity.chapters;
            // hasMoreChapters is then false only for the last one, e.g. index 9 of 10 chapters.
            a.currentChapterIndex = items.indexOf(c)
            a.hasMoreChapters = a.currentChapterIndex < items.size - 1
            a.chapterId = c.chapId
            a.titleTextView.text = c.chapName
            a.loadChapter(c.chapId)
        }
        // maxOf turns an index of -1 into a scroll to the top.
        a.catalogRecyclerView.scrollToPosition(maxOf(a.currentChapterIndex, 0))
        a.catalogSidePanel.visibility = View.VISIBLE
        a.catalogOverlay.visibility = View.VISIBLE
        val set = AnimatorSet()
        // The panel starts one panel width off to the left and slides to 0 while the overlay fades
        // in, both over 300 ms.
        set.playTogether(ObjectAnimator.ofFloat(a.catalogSidePanel, "translationX", -a.catalogSidePanel.width.toFloat(), 0f),
            ObjectAnimator.ofFloat(a.catalogOverlay, "alpha", 0f, 1f))
        set.duration = 300
        set.start()
    }

    /** The stand-in plays the ad at once: each reward counts a view today; reaching the limit makes today ad-free. */
    private inner class RewardListener : YFRewardAdListener {
        override fun onReward(p0: Map<String, Any>) {
            val a = activity
            val today = ChapterReadActivity.today()
            val key = "${a.PREF_KEY_REWARDED_AD_VIEWS}_$today"
            // The count lives under the key prefix plus today's date; a missing or non-numeric
            // value counts as 0 before this view is added.
            val views = (a.sharedPreferencesManager.getString(key, "0").toIntOrNull() ?: 0) + 1
            val editor = a.sharedPreferencesManager.editor.putString(key, views.toString())
            // With maxViewsPerDay 3, a stored "2" becomes 3 and makes today ad-free; below the
            // limit the count is saved and the unlock dialog reopens.
            if (views >= a.maxViewsPerDay) {
                editor.putString(a.PREF_KEY_AD_FREE_DATE, today).apply()
                a.unlockDialog?.dismiss()
                a.unlockDialog = null
                Toast.makeText(a, "已获得今日全天免广告", Toast.LENGTH_SHORT).show()
            } else {
                editor.apply()
                a.showUnlockDialog()
            }
        }

        override fun onError(p0: AdError) {
            Toast.makeText(activity, "广告加载失败: ${p0.msg}", Toast.LENGTH_SHORT).show()
        }

        override fun onLoaded() = Unit
        override fun onExposure() = Unit
        override fun onClose() = Unit
        override fun onClick() = Unit
        override fun onVideoComplete() = Unit
    }
}
