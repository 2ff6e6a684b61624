// Stand-in for the ad SDK (YFSdk): native-express ad, called members only.
package com.zenriria.ads.nativeExpress

import android.app.Activity
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.loadStandIn
import com.zenriria.listener.YFNativeAdListener

class YFNativeExpressAd(b: YFAdBuilder, activity: Activity, container: FrameLayout?, listener: YFNativeAdListener) {
    init {
        loadStandIn(b, activity, container, listener::onError) { listener.onLoaded(); listener.onExposure() }
    }
}
