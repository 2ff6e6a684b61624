/*
 * Assembles GET URLs for the app API from a version, an action and optional parameters. Every
 * public builder goes through the private url(), and they differ only in the version and in
 * whether values are encoded.
 */
package network

import java.net.URLEncoder

/** Builds the app's request URLs: `${BASE}/app_api/api.php?v={version}&action={action}&k=v…`. */
class ApiRequestFactory {

    companion object {
        const val DEFAULT_VERSION = 4

        /** Base URL from the system property `comic.api.base`, read on each use, no trailing slash. */
        @JvmStatic
        val BASE: String
            get() = System.getProperty("comic.api.base", "https://api.example").trimEnd('/')

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /**
         * The action and keys are always encoded, values only when encode is true, and null values
         * are dropped. For example, version 4, action list and {q: "a b", p: null} give
         * BASE/app_api/api.php?v=4&action=list&q=a+b.
         */
        private fun url(version: Int, action: String, params: Map<String, String?>?, encode: Boolean = true): String {
            val sb = StringBuilder(BASE).append("/app_api/api.php?v=").append(version).append("&action=").append(enc(action))
            params?.forEach { (k, v) ->
                if (v != null) sb.append('&').append(enc(k)).append('=').append(if (encode) enc(v) else v)
            }
            return sb.toString()
        }

        @JvmStatic
        fun build(version: Int, action: String, params: Map<String, String?>?): String = url(version, action, params)

        /** Default API version; [encode] URL-encodes the values. */
        @JvmStatic
        fun buildUrl(action: String, params: Map<String, String?>, encode: Boolean): String =
            url(DEFAULT_VERSION, action, params, encode)

        @JvmStatic
        fun buildUrl(action: String, config: g3.ShareConfigParams, encode: Boolean): String =
            url(DEFAULT_VERSION, action, config.toMap(), encode)
    }
}
