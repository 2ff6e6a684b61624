/*
 * Creates an ExpressNativeView for each platform-view request from Dart, using the stored
 * messenger and activity, the view id and the creation params.
 */
package com.zenriria.flutter_plugin.epressNativeView

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ExpressNativeViewFactory(private val messenger: BinaryMessenger, private val activity: Activity) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The params must decode to a map, because a null or non-map args makes this cast throw.
        val param = args as Map<String,Any?>
        return ExpressNativeView(activity,messenger,viewId,param)
    }
}
