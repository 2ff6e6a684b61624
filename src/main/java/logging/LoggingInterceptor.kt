package logging

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request through [logger]: [level] 0 nothing, 1 the request and response lines,
 * 2 also the headers, 3 also the response body (first 64 KB).
 */
class LoggingInterceptor(private val logger: HttpLogger) : Interceptor {
    var level: Int = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level <= 0) return chain.proceed(request)
        logger.log("--> ${request.method} ${request.url}")
        if (level >= 2) request.headers.forEach { (k, v) -> logger.log("$k: $v") }
        val start = System.nanoTime()
        val response = chain.proceed(request)
        logger.log("<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1_000_000} ms)")
        if (level >= 2) response.headers.forEach { (k, v) -> logger.log("$k: $v") }
        if (level >= 3) logger.log(response.peekBody(65_536).string())
        return response
    }
}
