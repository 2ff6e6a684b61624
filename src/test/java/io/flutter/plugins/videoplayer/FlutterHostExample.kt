/*
 * Prints instead of asserting, so the console output is the whole result. One LocalMessenger
 * carries both the ad channels and the player channel. Every ad channel is listened to before any
 * view exists, so no early send goes unprinted.
 */
package io.flutter.plugins.videoplayer

import android.app.Activity
import android.os.Looper
import android.util.LongSparseArray
import android.widget.FrameLayout
import android.widget.TextView
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.flutter_plugin.banner.BannerAdViewFactory
import com.zenriria.flutter_plugin.epressNativeView.ExpressNativeViewFactory
import com.zenriria.flutter_plugin.reward.RewardAd
import com.zenriria.flutter_plugin.splash.SplashAdView
import io.flutter.plugin.common.LocalMessenger
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Does the Flutter host's part for the plug-in code: makes the ad views from creation params and
 * prints the events they send, runs the reward ad, then asks the video-player channel each method.
 * Run: mvn test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun run() {
        val messenger = LocalMessenger()
        // The suffixes 1, 2 and 3 match the view ids passed to create below. The splash channel
        // has no suffix, although that view gets id 4.
        for (name in listOf("BannerAdView_1", "NativeExpressAdView_2", "NativeExpressAdView_3", "SplashAdView", "AdEvent")) {
            messenger.listen("com.zenriria.flutter_plugin/$name") { call, _ -> println("[$name] ${call.method} ${call.arguments}") }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = BannerAdViewFactory(messenger, activity)
            .create(activity, 1, mapOf("viewWidth" to 360.0, "viewHeight" to 56.0, "adId" to "banner-1"))
        ExpressNativeViewFactory(messenger, activity).create(activity, 2, mapOf("adId" to "native-1"))
        // An empty adId, so the printout shows what view 3 sends for it.
        ExpressNativeViewFactory(messenger, activity).create(activity, 3, mapOf("adId" to ""))
        SplashAdView(activity, messenger, 4, mapOf("adId" to "splash-1"))
        FlutterAdEventPlugin.register(messenger)
        RewardAd.init(activity, "reward-1", mapOf("level" to "3"), "user-1")
        // As AdViewsTest asserts, an empty reward id gives an onAdEvent error with code -1 on
        // AdEvent.
        RewardAd.init(activity, "")
        // Advances the looper clock by 2 s, so sends posted with a delay run too. Plain idle()
        // would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Assumes the banner's view is a FrameLayout whose first child is a TextView. Any other
        // layout makes this cast throw.
        println("banner view shows: " + ((banner.view as FrameLayout).getChildAt(0) as TextView).text)

        val player = VideoPlayer(activity.applicationContext, makeMedia(tmp.root))
        AdvancedVideoPlayerChannel(activity.applicationContext, messenger, LongSparseArray<VideoPlayer>().apply { put(7, player) })
        idleUntil { player.textTracks.isNotEmpty() }
        // Each pair is a method and the trackId to send, or null for methods that take none. "1_x"
        // and "5_0" are not among the listed tracks, so they show the error answers.
        val calls = listOf(
            "getTextTracks" to null, "selectTextTrack" to "1_0", "getTextTracks" to null,
            "disableTextTrack" to null, "getTextTracks" to null, "getAudioTrackSupport" to "0_0",
            "getVideoFormatInfo" to null, "getPlaybackCapabilities" to null, "getDecoderBufferedPosition" to null, "selectTextTrack" to "1_x", "selectTextTrack" to "5_0", "seekTo" to null,
        )
        for ((method, trackId) in calls) {
            val answer = messenger.ask(method, mapOf("playerId" to 7, "trackId" to trackId))
            // With no condition this runs all 300 steps, about 3 s of looper time and at least 0.6
            // s of sleep. Since 300 < 1000 the timeout check passes, and a track change settles
            // before the next call.
            idleUntil(300)
            println("[player] $method ${trackId ?: ""} -> $answer")
        }
        // Id 8 was never registered, so this prints the "No player found" error.
        println("[player] getTextTracks, playerId 8 -> " + messenger.ask("getTextTracks", mapOf("playerId" to 8)))
    }
}
