package com.helpshift.solutionloadersdk.logic

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.helpshift.solutionloadersdk.CheckChannel
import com.helpshift.solutionloadersdk.CurrentCommandPoster
import com.helpshift.solutionloadersdk.SolutionCommand
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.core.LogCategory
import com.helpshift.solutionloadersdk.core.SdkLogger
import com.helpshift.solutionloadersdk.core.TelemetryManager
import com.helpshift.solutionloadersdk.data.SDKPersistence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * One session with the back end: discovery and handshake, then status checks (heartbeats) whose
 * commands go to state, and from there to SolutionLoaderSDK.currentCommand. Created on the main thread.
 */
class SolutionEngine(
    private val context: Context,
    val gameId: String,
    val playerId: String,
    val deviceId: String,
    val storage: SDKPersistence,
    val isDebugModeActive: Boolean
) {
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var pollingJob: Job? = null
    var pollIntervalSeconds: Int = 30
    val state = MutableLiveData<SolutionCommand>()

    private val api get() = SolutionLoaderSDK.api

    init {
        state.observeForever(CurrentCommandPoster)
    }

    /**
     * Discovery at the app's domain with the game's hash key, then the handshake: the kill switch
     * and its notice, the poll interval, the allowlist and the telemetry settings. A failure is
     * logged and leaves the defaults.
     */
    suspend fun connect(hashKey: String) {
        try {
            api.discoverEndpoint(context.packageName, hashKey)
            val config = api.fetchSDKConfig(gameId, deviceId, playerId)
            SolutionLoaderSDK.isFeatureEnabled.value = !config.killswitchEnabled
            config.killswitchAlertMessage?.let { SolutionLoaderSDK.killSwitchAlertMessage = it }
            config.pollIntervalMs?.let { pollIntervalSeconds = it / 1000 }
            storage.saveAuthorizedSolutions(config.authorizedSolutions)
            config.telemetry?.let { TelemetryManager.instance.configure(it, scope) }
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.ENGINE, "Discovery or handshake failed", e)
        }
    }

    /** One status check; the command it returns becomes the current command. */
    suspend fun performHeartbeat() {
        try {
            val command = runAndRecordActivity {
                api.checkStatus(gameId, playerId, deviceId, CheckChannel.HEARTBEAT)
            }
            state.postValue(command)
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.ENGINE, "Heartbeat failed", e)
        }
    }

    /** Runs a server call and logs it, with its duration, to the log and telemetry. */
    suspend fun <T> runAndRecordActivity(block: suspend () -> T): T {
        val started = System.currentTimeMillis()
        return block().also {
            SdkLogger.logInfo(LogCategory.ENGINE, "Server call done in ${System.currentTimeMillis() - started} ms")
        }
    }
}
