package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.metrics.NetworkMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue

/**
 * Internal SDK coordinator with singleton pattern.
 * Manages SDK lifecycle and initialization state using coroutines and StateFlow.
 */
internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val networkMetricsCollector: NetworkMetricsCollector = NetworkMetricsCollector.instance,
) {

    companion object {
        /**
         * `lazy` is synchronized by default, so concurrent callers share one instance.
         */
        private val lazyInstance: CXSdk by lazy { CXSdk() }

        fun getInstance(): CXSdk = lazyInstance
    }

    private val logger = CXLogger.forComponent("CXSdk")
    private val initMutex = Mutex()

    // Generation counter incremented on each initialize() and deinitialize().
    // Prevents stale in-flight results from overwriting a newer initialization.
    private var initGeneration: Long = 0L

    // Private mutable state for initialization transitions
    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)

    // Public initialization state as StateFlow (read-only)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /**
     * Public snapshot for other managers to read the initialized context.
     * Returns null if SDK is not initialized.
     */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Initializes the CloudX SDK using coroutines and StateFlow for thread-safe state management.
     * Publishes state changes to StateFlow for reactive observation.
     *
     * @param configuration Initialization configuration
     * @param listener Callback for initialization events
     */
    fun initialize(
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        scope.launch {
            // Serializes `initialize()` calls. A second caller waits here and then sees
            // `Initialized`, or `Uninitialized` after a failure, never a half-finished attempt.
            initMutex.withLock {
                when (initState.value) {
                    is InitializationState.Initialized -> {
                        // Already initialized - return success
                        listener?.onInitialized(CXSdkConfiguration)
                        // `return@launch` leaves the whole coroutine from inside `withLock`, which
                        // still releases the lock.
                        return@launch
                    }

                    InitializationState.Initializing -> {
                        // Should never happen inside mutex
                        logger.w("Unexpected Initializing state inside mutex")
                        // `Initializing` is set and replaced only while the lock is held, so this
                        // branch reports an internal error instead of waiting.
                        listener?.onInitializationFailed(CloudXErrorCode.INTERNAL_ERROR.toCloudXError())
                        return@launch
                    }

                    InitializationState.Uninitialized -> {
                        performInitialization(configuration, listener)
                    }
                }
            }
        }
    }

    /**
     * Performs the actual SDK initialization work using coroutines and StateFlow.
     * Must be called within mutex lock.
     */
    @OptIn(ExperimentalTime::class)
    private suspend fun performInitialization(
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        // Validate app key
        if (configuration.appKey.isBlank()) {
            // This check runs before the generation bump and the `Initializing` state, so a blank
            // key leaves both untouched.
            logger.e("App key is blank or empty")
            listener?.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError())
            return
        }

        // Track generation to discard stale results from concurrent deinitialize/reinitialize
        val generation = ++initGeneration

        // Set Initializing state on StateFlow
        _initState.value = InitializationState.Initializing

        // `measureTimedValue` is inline, so the suspending call is allowed inside it. The elapsed
        // time includes any time spent suspended.
        try {
            // Execute initialization using suspending service and measure time
            val (result, elapsed) = measureTimedValue {
                initService.initialize(configuration.appKey, configuration.pluginVersion)
            }

            when (result) {
                is CXResult.Success -> {
                    val sdkContext = result.value

                    // Discard stale success if a newer initialize() or deinitialize() occurred
                    if (generation != initGeneration) {
                        // A stale result makes no listener callback and leaves the state to
                        // whoever bumped the generation.
                        logger.i("Discarding stale initialization success (generation $generation, current $initGeneration)")
                        return
                    }

                    // `inWholeMilliseconds` truncates, so 1.9 ms is logged as 1 ms.
                    logger.i("CloudX SDK initialization succeeded in ${elapsed.inWholeMilliseconds}ms")

                    // Update state to Initialized
                    _initState.value = InitializationState.Initialized(sdkContext)

                    // Track SDK initialization metrics
                    val metricsData = MetricsData().durationMs(elapsed.inWholeMilliseconds)
                    // Metrics are recorded only after the state is `Initialized`, so readers of
                    // `sdkContext` already see the new context.
                    sdkContext.metricsTracker.trackMethodCall(
                        MetricsType.Method.SdkInitMethod,
                        metricsData
                    )

                    listener?.onInitialized(CXSdkConfiguration)
                }

                is CXResult.Failure -> {
                    val error = result.error

                    // Discard stale failure if a newer initialize() or deinitialize() occurred
                    if (generation != initGeneration) {
                        logger.i("Discarding stale initialization failure (generation $generation, current $initGeneration)")
                        return
                    }

                    logger.e("CloudX SDK initialization failed: ${error.formattedMessage}", error.cause)

                    // Update state to Uninitialized - allows retry
                    _initState.value = InitializationState.Uninitialized

                    listener?.onInitializationFailed(error)
                }
            }
        } catch (e: CancellationException) {
            // Only reset if still the current generation - deinitialize() already set Uninitialized
            if (generation == initGeneration) {
                // When the generation has moved on, `deinitialize()` owns the state and is not
                // overridden here.
                _initState.value = InitializationState.Uninitialized
            }
            // Rethrowing keeps cancellation working, since the catch below would otherwise swallow
            // it. This catch must stay above the `Exception` catch because `CancellationException`
            // is an `Exception`.
            throw e
        } catch (e: Exception) {
            // Discard stale exception if a newer initialize() or deinitialize() occurred
            if (generation != initGeneration) {
                logger.i("Discarding stale initialization exception (generation $generation, current $initGeneration)")
                return
            }

            // Catch any unexpected exceptions
            logger.e("CloudX SDK initialization failed: ${e.message}", e)

            // Reset to Uninitialized on error
            _initState.value = InitializationState.Uninitialized

            // Unexpected exceptions reset the state to `Uninitialized`, so a later `initialize()`
            // can retry.
            listener?.onInitializationFailed(e.toCloudXError())
        }
    }

    /**
     * Deinitializes the SDK, resetting to uninitialized state.
     * Cancels all pending coroutines and resets StateFlow to [InitializationState.Uninitialized].
     */
    fun deinitialize() {
        // Runs on the caller's thread without taking `initMutex`. The generation is bumped before
        // the cancel, so any result that arrives afterwards is treated as stale.
        logger.i("Deinitializing SDK")

        // Invalidate any in-flight initialization results
        initGeneration++

        // Cancel all coroutines launched by this manager's scope
        scope.coroutineContext.cancelChildren()

        // Clean up resources
        sdkContext?.metricsTracker?.stop()
        // The metrics tracker is stopped before the state is reset below, because `sdkContext`
        // reads null once the state is `Uninitialized`.
        networkMetricsCollector.detachTracker()

        // Update StateFlow immediately - StateFlow is thread-safe, can assign from any thread
        // No need for withContext(Main) as StateFlow.value assignment is safe from any thread
        _initState.value = InitializationState.Uninitialized
    }
}
