/*
 * Shows a banner ad as a Flutter platform view and relays the ad's callbacks to Dart. Init reads
 * the creation params, creates the FrameLayout that getView returns, opens a per-view method
 * channel and then builds the ad into that container with this object as listener. Each callback
 * becomes a channel call, and dispose drops the ad, container and channel.
 */
package com.zenriria.flutter_plugin.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.banner.YFBannerAd
import com.zenriria.listener.AdError
import com.zenriria.listener.YFBannerAdListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.properties.Delegates

class BannerAdView(activity: Activity, binaryMessenger: BinaryMessenger?, id: Int, param: Map<String, Any?>) : PlatformView,YFBannerAdListener {
    private var adId :String  by Delegates.notNull()    //广告ID
    private var viewWidth: Float  //广告容器宽度
    private var viewHeight:Float  //广告容器高度
    private var mContainer: FrameLayout? = null
    private var channel: MethodChannel? = null
    var activity: Activity = activity
    private var yfBannerAd: YFBannerAd? = null  //广告实例
    private  val TAG = "BannerAdView"

    init {
        // Both sizes must arrive as doubles, because StandardMessageCodec decodes a Dart int as
        // Integer and a missing key gives null, and either makes this cast throw so the view is
        // never built.
        viewWidth = (param["viewWidth"] as Double).toFloat()
        viewHeight = (param["viewHeight"] as Double).toFloat()
        adId = param["adId"] as String
        mContainer = FrameLayout(activity)
        mContainer?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        mContainer?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Without a messenger the channel stays null and every ad event is silently dropped. Each
        // banner has its own channel, named with its platform-view id.
        channel = binaryMessenger?.let { MethodChannel(it,"com.zenriria.flutter_plugin/BannerAdView_$id") }
        // This runs last because building the ad reads adId, activity and mContainer, and the
        // channel must already exist for callbacks to reach Dart.
        loadBannerAd()
    }

    /**加载广告*/
    private fun loadBannerAd(){
        val mAd = YFAdBuilder.Builder().setAdId(adId).build()
        yfBannerAd = YFBannerAd(mAd,activity,mContainer,this)
    }
    override fun getView(): View {
        // Throws once dispose has nulled the container.
        return mContainer!!
    }

    override fun dispose() {
        yfBannerAd = null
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

    /**
     * A null error is dropped; otherwise Dart receives a map holding code and message.
     */
    override fun onError(error: AdError?) {
        error?.let {
            val param:MutableMap<String,Any?> = mutableMapOf("code" to it.code,"message" to it.msg)
            channel?.invokeMethod("onError",param)
        }
    }

    override fun onClose() {
        channel?.invokeMethod("onClose","")
    }

    override fun onClick() {
        channel?.invokeMethod("onClick","")
    }


}
