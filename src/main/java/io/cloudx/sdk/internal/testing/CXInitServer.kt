package io.cloudx.sdk.internal.testing

/**
 * Available SDK init servers.
 *
 * These APIs are for internal QA and development workflows only.
 */
@Deprecated("Internal use only. Do not use.")
public sealed class CXInitServer(
    /**
     * Base URL used for SDK init requests when this server is selected.
     */
    public val url: String,
) {

    /**
     * Development init server.
     */
    @Deprecated("Internal use only. Do not use.")
    public object Development : CXInitServer(url = "https://provisioning-dev.adsdk.example/sdk")

    /**
     * Staging init server.
     */
    @Deprecated("Internal use only. Do not use.")
    public object Staging : CXInitServer(url = "https://provisioning-stage.adsdk.example/sdk")

    /**
     * Production init server. Default value of [CXDebugConfig.initServer]. The system property
     * cloudx.initServerUrl, when set, points it elsewhere (a local stand-in server).
     */
    @Deprecated("Internal use only. Do not use.")
    public object Production : CXInitServer(url = System.getProperty("cloudx.initServerUrl") ?: "https://pro.adsdk.example/sdk")
}
