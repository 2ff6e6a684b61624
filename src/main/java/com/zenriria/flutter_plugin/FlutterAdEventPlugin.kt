package com.zenriria.flutter_plugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** The plug-in's event sink towards Dart; events sent before [register] are dropped. */
object FlutterAdEventPlugin {
    private var channel: MethodChannel? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "com.zenriria.flutter_plugin/AdEvent")
    }

    fun sendContent(content: Map<String, Any?>) {
        channel?.invokeMethod("onAdEvent", content)
    }
}
