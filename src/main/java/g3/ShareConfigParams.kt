package g3

/** Parameters of the share-config request. */
data class ShareConfigParams(val platform: String) {
    fun toMap(): Map<String, String> = mapOf("platform" to platform)

    companion object {
        @JvmField
        val DEFAULT = ShareConfigParams("android")
    }
}
