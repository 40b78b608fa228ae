package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk

/**
 * Internal configuration and runtime controls for CloudX debug and test workflows.
 *
 * **Internal API — do not use.**
 */
@Deprecated("Internal use only. Do not use.")
public object CXDebugConfig {

    private val logger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Test mode override; `null` (default) means no override.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    public var forceTestMode: Boolean? = null

    /**
     * Init server to use for configuration requests. Defaults to [CXInitServer.Production].
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    public var initServer: CXInitServer = CXInitServer.Production

    /**
     * Deinitializes the CloudX SDK.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    public fun deinitialize() {
        // Logged before the call so the request shows up even if deinitialize throws.
        logger.i("deinitialize()")
        // Acts on the instance from CXSdk.getInstance(). forceTestMode and initServer are not
        // reset here and keep their values.
        CXSdk.getInstance().deinitialize()
    }
}
