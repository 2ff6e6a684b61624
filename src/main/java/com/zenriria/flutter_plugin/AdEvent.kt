package com.zenriria.flutter_plugin

/** One ad callback as Flutter receives it: the ad type and the callback's name. */
class AdEvent(val adType: String, val method: String) {
    fun toMap(): Map<String, Any?> = mapOf("adType" to adType, "onAdMethod" to method)
}
