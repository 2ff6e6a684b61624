/*
 * Robolectric tests that create the plug-in's ad views and reward ad against a LocalMessenger and
 * check what reaches Dart. Each test first listens on one channel, so every call arriving there is
 * appended to `events` as "method arguments". It then creates the views, idles the main looper so
 * posted sends run, and compares `events` with the exact expected sequence.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.os.Looper
import com.zenriria.flutter_plugin.banner.BannerAdView
import com.zenriria.flutter_plugin.banner.BannerAdViewFactory
import com.zenriria.flutter_plugin.reward.RewardAd
import com.zenriria.flutter_plugin.splash.SplashAdView
import com.zenriria.listener.AdError
import io.flutter.plugin.common.LocalMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewsTest {
    private val messenger = LocalMessenger()
    private val events = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Shared creation params. Each view adds its own "adId" with `size + (...)`, which builds a
     * new map and leaves this one unchanged.
     */
    private val size = mapOf("viewWidth" to 320.0, "viewHeight" to 50.0)

    /**
     * An expected entry such as "onLoaded " ends in a space because that call's arguments render
     * as empty text.
     */
    private fun listen(name: String) =
        messenger.listen("com.zenriria.flutter_plugin/$name") { call, _ -> events += "${call.method} ${call.arguments}" }

    @Test
    fun eachBannerSendsItsEventsOverItsOwnChannel() {
        listen("BannerAdView_1")
        // Only channel BannerAdView_1 has a listener. The second banner's calls go to its own
        // channel, so none of them can appear in `events`.
        val view = BannerAdViewFactory(messenger, activity).create(activity, 1, size + ("adId" to "banner-1"))
        val other = BannerAdViewFactory(messenger, activity).create(activity, 2, size + ("adId" to "banner-2"))
        // Runs the posted onLoaded and onExposure sends before the errors, which fixes their place
        // at the head of the list.
        shadowOf(Looper.getMainLooper()).idle()
        (other as BannerAdView).onError(AdError(6, "其他"))
        (view as BannerAdView).onError(AdError(5, "无填充"))
        // The second banner's error is absent, and the first banner's error arrives as a map of
        // code and message.
        assertEquals(listOf("onLoaded ", "onExposure ", "onError {code=5, message=无填充}"), events)
    }

    @Test
    fun missingAdIdThrows() {
        // Leaving "adId" out of the params fails in the constructor itself, for banner and splash
        // views alike.
        assertThrows(NullPointerException::class.java) { BannerAdView(activity, messenger, 1, size) }
        assertThrows(NullPointerException::class.java) { SplashAdView(activity, messenger, 1, mapOf()) }
    }

    @Test
    fun rewardErrorReachesTheEventSink() {
        // Reward events do not use a per-view channel. They arrive on AdEvent only after
        // FlutterAdEventPlugin is registered.
        listen("AdEvent")
        FlutterAdEventPlugin.register(messenger)
        RewardAd.init(activity, "")
        shadowOf(Looper.getMainLooper()).idle()
        // An empty ad id yields exactly one onAdEvent, with code -1 and the adType and onAdMethod
        // fields.
        assertEquals(listOf("onAdEvent {adType=RewardVideoAd, onAdMethod=onError, code=-1, message=广告位ID为空}"), events)
    }
}
