// Stand-in for the ad SDK (YFSdk): its error type and listener interfaces, called members only.
package com.zenriria.listener

class AdError(val code: Int, val msg: String?)

interface InitListener {
    fun onSuccess()
    fun onError(code: Int, msg: String?)
}

/** Events shared by the banner, native-express and splash listeners. */
interface YFAdListener {
    fun onLoaded()
    fun onExposure()
    fun onError(error: AdError?)
    fun onClose()
    fun onClick()
}

interface YFBannerAdListener : YFAdListener
interface YFNativeAdListener : YFAdListener
interface YFSplashAdListener : YFAdListener

interface YFRewardAdListener {
    fun onLoaded()
    fun onExposure()
    fun onError(p0: AdError)
    fun onClose()
    fun onClick()
    fun onVideoComplete()
    fun onReward(p0: Map<String, Any>)
}
