// Stand-in for the ad SDK (YFSdk): banner ad, called members only.
package com.zenriria.ads.banner

import android.app.Activity
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.loadStandIn
import com.zenriria.listener.YFBannerAdListener

class YFBannerAd(b: YFAdBuilder, activity: Activity, container: FrameLayout?, listener: YFBannerAdListener) {
    init {
        loadStandIn(b, activity, container, listener::onError) { listener.onLoaded(); listener.onExposure() }
    }
}
