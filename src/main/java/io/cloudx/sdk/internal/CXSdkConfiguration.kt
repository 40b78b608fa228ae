package io.cloudx.sdk.internal

/**
 * Handed to CloudXInitializationListener.onInitialized once the SDK is initialized.
 */
data object CXSdkConfiguration
