/*
 * Starts the Vungle SDK once per process and reports the outcome as a CXResult. Each call runs on
 * the main context. After a success, a shared AtomicBoolean short-circuits later calls. A missing
 * app ID fails with ADAPTER_INVALID_SERVER_EXTRAS before the SDK is touched. Otherwise the call
 * suspends until VungleAds.init reports back through its listener. Success sets the flag, while an
 * error clears it so a later call tries again.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toFailure
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object Initializer : CloudXAdapterInitializer {

    private val logger = CXLogger.forComponent("VungleAdapterInitializer")
    private val initialized = AtomicBoolean(false)

    override suspend fun initialize(
        context: Context, initData: Bundle, testMode: Boolean
    ): CXResult<Unit> = withMainContext {

        // 1) Fast-path: already initialized
        if (initialized.get()) {
            logger.d("Vungle SDK already initialized")
            return@withMainContext toSuccess(Unit)
        }

        val vungleAppId = initData.getVungleAppId()

        // isNullOrEmpty covers both a missing value and an empty string. Either one fails here
        // instead of reaching VungleAds.init.
        if (vungleAppId.isNullOrEmpty()) {
            logger.e("Vungle app ID is null or empty")
            return@withMainContext CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toFailure(
                "Vungle app ID is null or empty"
            )
        }

        logger.d("Initializing Vungle SDK with app id: $vungleAppId")

        // 2) Cancellable init
        return@withMainContext suspendCancellableCoroutine { continuation ->

            val initListener = object : InitializationListener {

                override fun onSuccess() {
                    logger.d("Vungle SDK v${VungleAds.getSdkVersion()} initialized successfully")
                    // The flag is set before resuming, so any later initialize call takes the fast
                    // path even if the resume below fails.
                    initialized.set(true)

                    try {
                        continuation.resume(toSuccess(Unit))
                    } catch (e: java.util.concurrent.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Can happen on double resume
                        logger.w("Continuation resumed more than once", e)
                    }
                }

                override fun onError(vungleError: VungleError) {
                    initialized.set(false)
                    logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage}")

                    continuation.resume(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(
                            vungleError.errorMessage
                        )
                    )
                }
            }

            // The application context is passed rather than the caller's, so the SDK never holds a
            // shorter-lived context.
            VungleAds.init(
                context.applicationContext,
                vungleAppId,
                initListener
            )
        }
    }
}
