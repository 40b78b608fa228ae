/*
 * Tracks SDK start progress; only the initialized state carries the built context.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkContext

internal sealed class InitializationState {
    object Uninitialized : InitializationState()
    object Initializing : InitializationState()
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}
