/*
 * Holds one reward ad as process-wide state and forwards its callbacks to Flutter as event maps.
 * Either init overload stores the ad id, and the second also stores the user id and extra data. It
 * then builds a YFAdBuilder and creates a YFRewardAd bound to the shared listener, so a later init
 * replaces the previous ad. Each callback becomes a map tagged with TAG and the callback name,
 * sent through FlutterAdEventPlugin.sendContent.
 */
package com.zenriria.flutter_plugin.reward

import android.app.Activity
import android.content.Context
import android.util.Log

import com.zenriria.ads.YFAdBuilder
import com.zenriria.ads.reward.YFRewardAd
import com.zenriria.flutter_plugin.AdEvent
import com.zenriria.flutter_plugin.FlutterAdEventPlugin
import com.zenriria.listener.AdError
import com.zenriria.listener.YFRewardAdListener

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object RewardAd {
    internal const val TAG = "RewardVideoAd"
    private lateinit var context: Context
    /**
     * Reading this before either init call throws IllegalStateException.
     */
    private var adId: String by Delegates.notNull()
    private lateinit var builder: YFAdBuilder
    private var userId: String? = null
    private var extra: Map<String, String>? = null
    private var rewardAd: YFRewardAd? = null

    fun init(context: Context, adId: String) {
        this.context = context
        this.adId = adId
        loadRewardAd()
    }

    fun init(context: Context, adId: String, extra: Map<String, String>, userId: String) {
        this.context = context
        this.adId = adId
        this.extra = extra
        this.userId = userId
        loadRewardAd(extra, userId)
    }

    private fun loadRewardAd() {
        builder = YFAdBuilder.Builder().setAdId(adId).build()
        // The stored context must be an Activity, or this cast throws ClassCastException.
        rewardAd = YFRewardAd(builder,context as Activity,yfRewardListener)
    }
    private fun loadRewardAd(extra: Map<String, String>, userId: String) {
        builder = YFAdBuilder.Builder().setAdId(adId)
            .setUserId(userId)
            .setRewardExtraData(extra)
            .build()

        rewardAd = YFRewardAd(builder,context as Activity,yfRewardListener)
    }
    /**
     * One listener instance serves every ad created by either overload.
     */
    private val yfRewardListener = object : YFRewardAdListener {
        override fun onLoaded() {
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onLoaded").toMap())
        }

        override fun onExposure() {
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onExposure").toMap())
        }

        override fun onVideoComplete() {
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onVideoComplete").toMap())
        }

        override fun onError(p0: AdError) {
            Log.e(TAG, "onError: ")

            // UNDISPATCHED starts the block at once on the callback's thread, and rewardErrorEvent
            // never suspends, so the event is sent before onError returns.
            GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                rewardErrorEvent(p0)
            }
        }

        override fun onClose() {
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onClose").toMap())
        }

        override fun onClick() {
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onClick").toMap())
        }

        // The reward data in p0 is not forwarded, so Flutter learns only that a reward happened.
        override fun onReward(p0: Map<String, Any>) {
            Log.e(TAG, "onReward: ")
            FlutterAdEventPlugin.sendContent(AdEvent(TAG,"onReward").toMap())
        }

    }

    private fun rewardErrorEvent(error: AdError) {
        // The plus operator returns a new map: for an error with code 5, Flutter gets the base
        // event entries plus code 5 and the error message.
        FlutterAdEventPlugin.sendContent(AdEvent(TAG, "onError").toMap() + mapOf("code" to error.code, "message" to error.msg))
    }
}
