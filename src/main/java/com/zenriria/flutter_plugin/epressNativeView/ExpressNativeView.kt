/*
 * Shows a native express ad as a Flutter platform view and forwards its events to Dart. Init
 * creates a full-width FrameLayout, reads adId, opens a channel for this view id and then builds
 * the ad into the container with this object as listener. Load, exposure, close and click go out
 * as channel calls with an empty-string argument, while errors carry a map. dispose releases the
 * ad, container and channel.
 */
package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.nativeExpress.YFNativeExpressAd
import com.zenriria.listener.AdError
import com.zenriria.listener.YFNativeAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ExpressNativeView(activity: Activity, messenger: BinaryMessenger?, id: Int, param: Map<String, Any?>)
    : PlatformView, YFNativeAdListener {

    internal val TAG = "ExpressNativeView"
    var activity: Activity = activity
    private var nativeAd: YFNativeExpressAd? = null
    private var mContainer: FrameLayout? = null
    /**
     * Reading this before init assigns it throws IllegalStateException, and loadAd reads it.
     */
    private var adId :String by Delegates.notNull()
    internal var channel: MethodChannel? = null


    init {
        mContainer = FrameLayout(activity)
        mContainer?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        mContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // A missing or non-String adId throws here, and the view is never built.
        adId = param["adId"] as String

        Log.e(TAG, ": ExpressNativeView" + param)

        // Null messenger leaves channel null, turning every event into a no-op; each view has its
        // own channel, named with its platform-view id.
        channel = messenger?.let { MethodChannel(it, "com.zenriria.flutter_plugin/NativeExpressAdView_$id") }

        // This is the last step, since it needs adId, the container and the channel set above.
        loadAd()
    }

    private fun loadAd(){
        val mAd = YFAdBuilder.Builder().setAdId(adId).build()
        nativeAd = YFNativeExpressAd(mAd,activity,mContainer,this)
    }



    override fun getView(): View {
        // Throws after dispose has nulled the container.
        return mContainer!!
    }

    override fun dispose() {
        nativeAd = null
        mContainer?.removeAllViews()
        mContainer = null
        channel = null
    }

    override fun onLoaded() {
        channel?.invokeMethod("onLoaded","")
    }

    override fun onExposure() {
        channel?.invokeMethod("onExposure","")
    }

    override fun onError(error: AdError?) {
        // UNDISPATCHED runs the block at once on the calling thread, and nothing in it suspends,
        // so the message is sent before onError returns.
        GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
            coroutineScope {
                if(error != null){
                    val param = mutableMapOf("adType" to TAG, "onAdMethod" to "onError","code" to error.code,"message" to error.msg)
                    channel?.invokeMethod("onError",param)
                }else{
                    // A null error still notifies Dart, with code 0 and a fixed fallback message;
                    // both maps also name the view type and the callback.
                    val param = mutableMapOf("adType" to TAG, "onAdMethod" to "onError","code" to 0,"message" to "未知原因")
                    channel?.invokeMethod("onError",param)
                }
            }
        }

    }

    override fun onClose() {
        channel?.invokeMethod("onClose","")
    }

    override fun onClick() {
        channel?.invokeMethod("onClick","")
    }

}
