// Stand-in for the ad SDK (YFSdk): called members only.
package com.zenriria

class AdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun appId(appId: String) = apply { this.appId = appId }
        fun build() = AdConfig(appId)
    }
}
