// Stand-in for the ad SDK (YFSdk): called members only.
package com.zenriria

/** The stand-in serves no real ads, so it keeps none of the settings. */
class AdConfig private constructor() {
    class Builder {
        fun appId(@Suppress("UNUSED_PARAMETER") appId: String) = this
        fun build() = AdConfig()
    }
}
