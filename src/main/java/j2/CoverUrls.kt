package j2

import util.CoverUrlResolver

object CoverUrls {
    /** The cover URL to load: absolute as given, a relative path under the base URL, null as "". */
    fun resolve(url: String?): String = CoverUrlResolver.resolve(url)
}
