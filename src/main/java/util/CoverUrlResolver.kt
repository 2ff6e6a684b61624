package util

import network.ApiRequestFactory

object CoverUrlResolver {
    /** Absolute URLs stay; a relative path is put under the base URL; null gives "". */
    fun resolve(url: String?): String = when {
        url.isNullOrEmpty() || url.startsWith("http") -> url.orEmpty()
        else -> ApiRequestFactory.BASE + "/" + url.trimStart('/')
    }
}
