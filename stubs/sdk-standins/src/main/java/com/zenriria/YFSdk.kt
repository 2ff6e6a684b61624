// Stand-in for the ad SDK (YFSdk): called members only; no network, no real ads.
package com.zenriria

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.zenriria.listener.InitListener

object YFSdk {
    /** Reports success to [listener] on the main looper. */
    fun initSdk(app: Application, config: AdConfig, listener: InitListener) {
        Handler(Looper.getMainLooper()).post { listener.onSuccess() }
    }
}
