package e2

import android.content.Intent
import android.util.Log
import android.widget.FrameLayout
import com.example.myapplication.SplashActivity
import com.example.myapplication.TransitionActivity
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.splash.YFSplashAd
import com.zenriria.listener.AdError
import com.zenriria.listener.YFSplashAdListener

/**
 * Id 0: the splash ad, shown over the splash screen's content. When it closes or fails the
 * transition screen takes over (it preloads and opens home). If the splash screen is paused then
 * (the ad opened something), canJump is set and the splash screen's onResume goes on to goToMain().
 */
class SplashDelayRunnable(private val activity: SplashActivity, private val id: Int) : Runnable, YFSplashAdListener {
    override fun run() {
        if (activity.isFinishing) return
        try {
            val container = activity.findViewById<FrameLayout>(android.R.id.content)
            YFSplashAd(YFAdBuilder.Builder().setAdId(activity.splashAdId).build(), activity, container, this)
        } catch (e: Exception) {
            Log.e("SplashActivity", "开屏广告加载失败: ${e.message}", e)
            next()
        }
    }

    private fun next() {
        if (activity.isFinishing) return
        if (!activity.canJump) {
            activity.canJump = true
            return
        }
        activity.startActivity(Intent(activity, TransitionActivity::class.java))
        activity.finish()
    }

    override fun onLoaded() {
        Log.d("SplashActivity", "开屏广告加载成功")
    }

    override fun onExposure() {}

    override fun onError(error: AdError?) {
        Log.e("SplashActivity", "开屏广告失败: ${error?.code} ${error?.msg}")
        next()
    }

    override fun onClose() = next()

    override fun onClick() {}
}
