// Stand-in for the ad SDK (YFSdk): the ad request and the placeholder all stand-in ads show.
package com.zenriria.ads

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.zenriria.listener.AdError

class YFAdBuilder private constructor(val adId: String, val extra: Map<String, String>?) {
    class Builder {
        private var adId = ""
        private var extra: Map<String, String>? = null
        fun setAdId(adId: String) = apply { this.adId = adId }
        fun setUserId(@Suppress("UNUSED_PARAMETER") userId: String) = this
        fun setRewardExtraData(extra: Map<String, String>) = apply { this.extra = extra }
        fun build() = YFAdBuilder(adId, extra)
    }
}

/**
 * Posts the ad's loading to the main looper: a blank ad id gives [onError], otherwise a grey
 * "广告" placeholder goes into [container] (if any) and [onShown] reports the events.
 */
internal fun loadStandIn(b: YFAdBuilder, activity: Activity, container: FrameLayout?, onError: (AdError) -> Unit, onShown: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (b.adId.isBlank()) return@post onError(AdError(-1, "广告位ID为空"))
        container?.addView(TextView(activity).apply {
            text = "广告"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
        })
        onShown()
    }
}
