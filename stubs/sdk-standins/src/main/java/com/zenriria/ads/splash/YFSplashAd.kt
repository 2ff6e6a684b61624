// Stand-in for the ad SDK (YFSdk): splash ad, called members only.
package com.zenriria.ads.splash

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.loadStandIn
import com.zenriria.listener.YFSplashAdListener

/** Shows the placeholder and closes it after 1 s, so the app moves on. */
class YFSplashAd(b: YFAdBuilder, activity: Activity, container: FrameLayout, listener: YFSplashAdListener) {
    init {
        loadStandIn(b, activity, container, listener::onError) {
            listener.onLoaded()
            listener.onExposure()
            Handler(Looper.getMainLooper()).postDelayed({ listener.onClose() }, 1000)
        }
    }
}
