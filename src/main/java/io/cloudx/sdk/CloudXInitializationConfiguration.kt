package io.cloudx.sdk

/**
 * What [CloudX] initializes with: the app key and, for engine plugins, the plugin version.
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {
    class Builder internal constructor(private val appKey: String) {
        private var pluginVersion: String? = null

        fun setPluginVersion(pluginVersion: String) = apply { this.pluginVersion = pluginVersion }

        fun build() = CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String) = Builder(appKey)
    }
}
