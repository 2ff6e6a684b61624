package logging

import android.util.Log

/** Where [LoggingInterceptor] writes its lines. */
fun interface HttpLogger {
    fun log(message: String)

    companion object {
        /** Logcat, tag "OkHttp". */
        val DEFAULT = HttpLogger { Log.d("OkHttp", it) }
    }
}
