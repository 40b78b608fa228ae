/*
 * Initializes the InMobi SDK on the main context and turns its callback-based init into a
 * suspending CXResult. The partner name is stored before anything else, even when the SDK is
 * already initialized, because getInMobiExtras depends on it. A non-empty account ID is required.
 * Placement IDs are only logged.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle

import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toFailure
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ComponentLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext

import kotlin.coroutines.resume
import kotlin.jvm.Volatile

import kotlinx.coroutines.suspendCancellableCoroutine

internal object Initializer : CloudXAdapterInitializer {

    @Volatile
    var partnerName: String? = null // tp, taken from the init data in initialize()
        private set

    private val logger: ComponentLogger = CXLogger.forComponent("InMobiAdapterInitializer")

    override suspend fun initialize(context: Context, initData: Bundle, testMode: Boolean): CXResult<Unit> =
        withMainContext {
            // This is assigned before the already-initialized check, so a repeat call still
            // updates it. Init data without "tp" sets it back to null.
            partnerName = initData.getInMobiPartnerName()
            // If already initialized, return success.
            if (InMobiSdk.isSDKInitialized()) {
                logger.d("InMobi SDK already initialized")
                return@withMainContext toSuccess(Unit)
            }

            // Get account ID from the init data.
            val accountId = initData.getInMobiAccountId()
            // A missing or empty account ID fails right away with ADAPTER_INVALID_SERVER_EXTRAS,
            // and InMobiSdk.init is never called.
            if (accountId.isNullOrEmpty()) {
                logger.e("InMobi account ID is null or empty")
                return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure(
                    "InMobi account ID is null or empty",
                )
            }

            // Get placement IDs for logging
            val placementIds = initData.getInMobiPlacementIds()

            logger.d("Initializing InMobi SDK with account id: $accountId")
            logger.d("Partner name (tp): ${partnerName ?: "nil"}")
            logger.d("Placement IDs: ${placementIds ?: "nil"}")

            // Set log level based on test mode
            val logLevel = if (testMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.ERROR
            // Test mode raises SDK logging to DEBUG. Otherwise the SDK logs only errors.
            InMobiSdk.setLogLevel(logLevel)

            // Suspends until the listener fires. The isActive checks below stop a cancelled
            // continuation from being resumed.
            return@withMainContext suspendCancellableCoroutine { cont ->
                InMobiSdk.init(context.applicationContext, accountId, null, object : SdkInitializationListener {
                    override fun onInitializationComplete(error: Error?) {
                        if (error == null) {
                            logger.d("InMobi SDK v${InMobiSdk.getVersion()} initialized successfully")
                            if (cont.isActive) cont.resume(toSuccess(Unit))
                        } else {
                            logger.e("InMobi SDK failed to initialize: ${error.message}")
                            // error.message may be null, and it is passed on as it is.
                            if (cont.isActive) cont.resume(
                                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(error.message),
                            )
                        }
                    }
                })
            }
        }
}
