// Stand-in for the ad SDK (YFSdk): reward video ad, called members only.
package com.zenriria.ads.reward

import android.app.Activity
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.loadStandIn
import com.zenriria.listener.YFRewardAdListener

/** Plays no video: reports it shown, completed and rewarded (with the extra data), then closed. */
class YFRewardAd(b: YFAdBuilder, activity: Activity, listener: YFRewardAdListener) {
    init {
        loadStandIn(b, activity, null, listener::onError) {
            listener.onLoaded()
            listener.onExposure()
            listener.onVideoComplete()
            listener.onReward(b.extra.orEmpty())
            listener.onClose()
        }
    }
}
