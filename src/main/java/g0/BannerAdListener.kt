package g0

import android.util.Log
import android.view.View
import com.example.myapplication.ChapterReadActivity
import com.zenriria.listener.AdError
import com.zenriria.listener.YFBannerAdListener

/** The reader's banner ad (4): a loaded banner stays shown; a failed or closed one hides its container. */
class BannerAdListener(private val activity: ChapterReadActivity, private val id: Int) : YFBannerAdListener {
    override fun onLoaded() {
        activity.bannerShown = true
    }

    override fun onExposure() = Unit

    override fun onError(error: AdError?) {
        Log.e("ChapterReadActivity", "Banner广告加载失败: ${error?.msg}")
        activity.bannerAdContainer?.visibility = View.GONE
    }

    override fun onClose() {
        activity.bannerAdContainer?.visibility = View.GONE
    }

    override fun onClick() = Unit
}
