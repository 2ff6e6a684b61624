package com.bytedance.sdk.openadsdk.core.component.reward.view.lp

import android.util.Log
import okhttp3.Request

/** Request and logging shortcuts. */
object a_2 {
    /** A GET request for [url]. */
    @JvmStatic
    fun n(url: String): Request = Request.Builder().url(url).build()

    /** Logs `prefix + e.message` under [tag] with [tr]'s stack trace. */
    @JvmStatic
    fun t(e: Throwable, prefix: StringBuilder, tag: String, tr: Throwable) {
        Log.e(tag, prefix.append(e.message).toString(), tr)
    }
}
