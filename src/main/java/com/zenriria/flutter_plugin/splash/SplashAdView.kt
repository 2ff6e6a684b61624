/*
 * Hosts a splash ad inside a Flutter platform view and reports its lifecycle over a per-view
 * method channel. The constructor builds a FrameLayout container and reads the ad id from the
 * creation params. It then creates a YFSplashAd that renders into that container, with this object
 * as the listener. Callbacks become channel calls, and error, close and dispose all end in
 * releaseAndClear, which tears down the native ad and drops the channel.
 */
package com.zenriria.flutter_plugin.splash

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.splash.YFSplashAd
import com.zenriria.listener.AdError
import com.zenriria.listener.YFSplashAdListener

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SplashAdView(activity: Activity, messenger: BinaryMessenger?, id: Int,param:Map<String,Any>) : PlatformView,YFSplashAdListener {
    var activity:Activity
    private var container: FrameLayout? = null
    private var splashAd: YFSplashAd? = null
    internal val tag = "SplashAdView"
    private var adId: String by Delegates.notNull()
    internal var channel: MethodChannel? = null
    init {
        this.activity = activity
        val frameLayout = FrameLayout(this.activity)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container = frameLayout
        // The params must hold a String under adId, or the cast throws and the view is never
        // created.
        adId = param["adId"] as String
        // Without a messenger the channel stays null, and the safe calls skip every invokeMethod.
        channel = messenger?.let { MethodChannel(it, "com.zenriria.flutter_plugin/SplashAdView") }

        loadAd()

    }

    private fun loadAd() {
        try {
            val yfAdBuilder = YFAdBuilder.Builder().setAdId(adId)
                .build()

            splashAd = container?.let { YFSplashAd(yfAdBuilder, activity, it,this) }

        } catch (error: Exception) {
            Log.e(tag, "splash ad load error: ${error.message}")

                val data: MutableMap<String, Any> = mutableMapOf(
                    "adType" to tag,
                    "onAdMethod" to "onError",
                    "code" to -1,
                    "message" to (error.message ?: "ad load error")
                )
           channel?.invokeMethod("onError",data)
            releaseAndClear()
            return
        }
    }

    override fun getView(): View {
        return container ?: FrameLayout(activity)
    }

    override fun dispose() {
        // 页面销毁时释放广告，避免重复回调
        releaseAndClear()
    }

    override fun onLoaded() {
        channel?.invokeMethod("onLoaded","")
    }

    override fun onExposure() {
        channel?.invokeMethod("onExposure","")
    }

    override fun onError(errorInfo: AdError?) {
        // UNDISPATCHED runs the block immediately on the callback thread, and nothing inside
        // suspends, so the error is sent and the ad released before onError returns. A null
        // errorInfo is reported as code 0.
        GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
            coroutineScope {
                val map = mutableMapOf(
                    "adType" to tag,
                    "onAdMethod" to "onError",
                    "code" to (errorInfo?.code ?: 0),
                    "message" to (errorInfo?.msg ?: "未知原因")
                )
                channel?.invokeMethod("onError",map)
                releaseAndClear()
            }
        }
    }

    override fun onClose() {
        // This is sent before the release because releaseAndClear nulls the channel, after which
        // the call would be dropped.
        channel?.invokeMethod("onClose","")
        // 广告关闭后立即销毁，避免回调继续传入
        releaseAndClear()
    }

    override fun onClick() {
        channel?.invokeMethod("onClick","")
    }
    //销毁
    internal fun releaseAndClear() {
        releaseSplashAd()
        container?.removeAllViews()
        // With the channel gone, any callback that arrives after release sends nothing.
        channel = null
    }

    // 通过反射调用可能存在的销毁方法来释放原生广告实例
    private fun releaseSplashAd() {
        // Once the ad is released this returns at once, so repeated calls from error, close and
        // dispose do nothing more.
        val ad = splashAd ?: return
        // Every listed name that the ad exposes as a public no-argument method is called, not just
        // the first match.
        invokeIfExists(ad, "destroy")
        invokeIfExists(ad, "release")
        invokeIfExists(ad, "onDestroy")
        invokeIfExists(ad, "destroyAd")
        invokeIfExists(ad, "close")
        splashAd = null
    }

    private fun invokeIfExists(target: Any, methodName: String) {
        // javaClass.methods lists public methods, inherited ones included, and runCatching
        // swallows failures from lookup or from the invoked method.
        runCatching {
            target.javaClass.methods
                .firstOrNull { it.name == methodName && it.parameterCount == 0 }
                ?.apply { isAccessible = true }
                ?.invoke(target)
        }
    }
}
