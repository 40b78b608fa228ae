/*
 * Receives the result of initialization: either the SDK configuration or the error.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXSdkConfiguration

interface CloudXInitializationListener {
    fun onInitialized(sdkConfiguration: CXSdkConfiguration)
    fun onInitializationFailed(cxError: CloudXError)
}
