/*
 * A singleton that connects the game to a SolutionEngine, local storage and a command presenter.
 * initialize must run first, because it assigns the lateinit storage that later calls read. Inside
 * a main-thread coroutine, initialize then builds the engine, connects it with a SHA-256 hex of
 * the game id, merges fetched notifications into storage and starts a periodic allowlist refresh.
 * onSupportOpened starts a repeating heartbeat on the engine's scope, and onSupportClosed cancels
 * it. showSolution resolves an id to a URL through the stored allowlist, or uses the id as is in
 * debug mode, and posts the result to the engine's state.
 */
package com.helpshift.solutionloadersdk

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.helpshift.solutionloadersdk.api.APIService
import com.helpshift.solutionloadersdk.core.LogCategory
import com.helpshift.solutionloadersdk.core.SdkLogger
import com.helpshift.solutionloadersdk.data.SDKPersistence
import com.helpshift.solutionloadersdk.logic.SolutionEngine
import com.helpshift.solutionloadersdk.ui.SolutionCommandHandler
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

object SolutionLoaderSDK : LifecycleEventObserver {
    /**
     * The checks below stop only on an explicit false, so a null value lets calls proceed.
     */
    val isFeatureEnabled = MutableLiveData<Boolean>(true)
    val isDebugMode = MutableLiveData<Boolean>(false)

    /**
     * Stays null until the coroutine in initialize runs, and calls made before then do nothing
     * through engine?.let.
     */
    var engine: SolutionEngine? = null

    internal lateinit var storage: SDKPersistence

    var defaultShowCloseButton: Boolean = false

    fun initialize(
        context: Context,
        deviceId: String,
        playerId: String,
        gameId: String,
        handleAlert: Boolean,
        isDebug: Boolean
    ) {
        isDebugMode.value = isDebug
        defaultShowAlertOnKillSwitch = handleAlert
        storage = SDKPersistence(context)
        presenter = SolutionCommandHandler(context)
        registerLifecycleObserver(this)

        // This runs after initialize returns, and the engine is assigned first because
        // syncNotifications reads its ids.
        scope.launch {
            engine = SolutionEngine(context, gameId, playerId, deviceId, storage, isDebug)
            // connect receives 64 lowercase hex characters, not the raw game id.
            engine?.connect(sha256(gameId))
            syncNotifications()
            setupAuthorizedSolutionsResyncTimer(gameId, deviceId, playerId)
        }
    }

    private suspend fun syncNotifications() {
        // With no authorized solutions, nothing is fetched and stored notifications stay as they are.
        if (storage.getAuthorizedSolutions().isEmpty()) return
        try {
            val gameId = engine?.gameId ?: ""
            val playerId = engine?.playerId ?: ""
            val deviceId = engine?.deviceId ?: ""
            val fresh = api.fetchNotifications(gameId, playerId, deviceId)

            // The merge skips ids already stored, so stored [a, b] plus fresh [b, c] gives [a, b,
            // c], and the stored b is kept.
            if (fresh.isNotEmpty()) {
                val current = storage.getPendingNotifications().toMutableList()
                fresh.forEach { newItem ->
                    if (current.none { it.id == newItem.id }) {
                        current.add(newItem)
                    }
                }
                storage.savePendingNotifications(current)
                SdkLogger.logInfo(LogCategory.STORAGE, "Synced ${fresh.size} notifications to local storage.")
            }
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.STORAGE, "Initial notification sync failed", e)
        }
    }

    internal val api = APIService()
    /**
     * SupervisorJob keeps a failing child, such as the sync, from cancelling the resync loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal var presenter: SolutionCommandHandler? = null

    var dataSource: SolutionDataSource? = null

    var defaultPresentationStyle: SolutionPresentationStyle = SolutionPresentationStyle.PAGE_SHEET
    var defaultShowAlertOnKillSwitch: Boolean = true

    val currentCommand = MutableLiveData<SolutionCommand>(CloseCommand)
    val contextUpdateFlow = MutableSharedFlow<Map<String, Any>>()

    var closeWebViewOnExternalLink: Boolean = true
    var killSwitchAlertMessage: String = "Maintenance in progress. Please try again later."

    // --- LIFECYCLE MANAGEMENT ---
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_RESUME acts, sending one heartbeat on the engine's own scope.
        if (event == Lifecycle.Event.ON_RESUME) {
            Log.d("SolutionLoaderSDK", "[ENGINE] App Resumed. Pulsing heartbeat.")
            engine?.let { eng ->
                eng.scope.launch {
                    eng.performHeartbeat()
                }
            }
        }
    }

    /**
     * Starts the polling loop while the support UI is open.
     */
    fun onSupportOpened() {
        if (isFeatureEnabled.value == false) {
            currentCommand.postValue(FeatureDisabledStatus)
            return
        }

        engine?.let {
            // This check stops a second loop from starting, and a job that was cancelled or has
            // finished is replaced.
            if (it.pollingJob == null || !it.pollingJob!!.isActive) {
                SdkLogger.logInfo(LogCategory.ENGINE, "Starting Polling Loop (Interval: ${it.pollIntervalSeconds}s)")
                it.pollingJob = it.scope.launch {
                    // The heartbeat runs right away and then waits.
                    while (isActive) {
                        it.performHeartbeat()
                        // The interval is read again on each pass, so a changed
                        // pollIntervalSeconds applies from the next cycle, and 30 s gives 30000
                        // ms.
                        val intervalMs = it.pollIntervalSeconds.toLong() * 1000L
                        delay(intervalMs)
                    }
                }
            }
        }
    }

    /**
     * Stops the polling loop when the support UI is closed.
     */
    fun onSupportClosed() {
        engine?.let {
            SdkLogger.logInfo(LogCategory.ENGINE, "Stopping Polling Loop")
            it.pollingJob?.cancel()
            // Clearing the job lets the next onSupportOpened start a new loop.
            it.pollingJob = null
            // This posts to the engine's state, not to currentCommand.
            it.state.postValue(CloseCommand)
        }
    }


    /**
     * Manually triggers a specific solution from the allowlist.
     */
    fun showSolution(solutionId: String, style: Int = -1, showClose: Int = -1) {
        // CHECK KILL SWITCH
        if (isFeatureEnabled.value == false) {
            currentCommand.postValue(FeatureDisabledStatus)
            return
        }


        // Convert -1 to null (Revert), 0 to Enum, etc.
        val styleEnum = if (style >= 0) SolutionPresentationStyle.values().getOrNull(style) else null
        val closeBool = if (showClose >= 0) {
            // Any positive value, such as 2, counts as true.
            showClose != 0 // Convert 1 to true, 0 to false
        } else null

        engine?.let { eng ->
            SdkLogger.logInfo(LogCategory.ENGINE, "Manual Trigger -> $solutionId")
            // In debug mode the id itself is used as the URL.
            val targetUrl = if (eng.isDebugModeActive) {
                Log.d("SolutionLoaderSDK", "[ENGINE] Debug Mode: Bypassing allowlist.")
                solutionId
            } else {
                val persistence = eng.storage
                // This parses the stored id-to-URL JSON straight from the preferences.
                val json = persistence.prefs.getString(persistence.authorizedSolutionsKey, null)
                val map: Map<String, String> = if (json != null) {
                    try {
                        val type = object : TypeToken<HashMap<String, String>>() {}.type
                        persistence.gson.fromJson<HashMap<String, String>>(json, type) ?: emptyMap()
                    } catch (e: Exception) {
                        SdkLogger.logError(LogCategory.STORAGE, "Failed to reconstruct Auth Map", e)
                        // A corrupt map blocks every id.
                        emptyMap()
                    }
                } else {
                    emptyMap()
                }
                map[solutionId] ?: run {
                    SdkLogger.logError(LogCategory.ENGINE, "Security Block: ID '$solutionId' not authorized.", null)
                    // This return leaves showSolution entirely, so nothing is posted.
                    return
                }
            }
            // Pass the converted values to the engine
            eng.state.postValue(OpenSolution(targetUrl, styleEnum, closeBool))
        }
    }


    // --- Timer Logic ---
    private fun setupAuthorizedSolutionsResyncTimer(gameId: String, deviceId: String, playerId: String) {
        scope.launch {
            while (true) {
                // The delay is 6 hours in debug builds and 12 hours otherwise, and it comes before
                // the fetch, so the first refresh waits a full interval.
                val delayMs = if (BuildConfig.DEBUG) 21_600_000L else 43_200_000L
                delay(delayMs)
                try {
                    val remoteMap = api.fetchAuthorizedSolutions(gameId, deviceId, playerId)
                    // Failures are ignored, which keeps the previous map and continues the loop.
                    storage.saveAuthorizedSolutions(remoteMap)
                } catch (_: Exception) { }
            }
        }
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Hands data from the game to an open solution page, which receives it as a receiveUpdate call.
     */
    fun sendContextUpdate(data: Map<String, Any>) {
        // The flow has no replay, so an update emitted while nothing collects is lost.
        scope.launch { contextUpdateFlow.emit(data) }
    }

    // --- INBOX CHECK ---
    fun checkForNotifications(callback: (List<SolutionNotification>) -> Unit) {
        scope.launch {
            // This keeps the last stored entry for each solutionId, so [n1(s1), n2(s2), n3(s1)]
            // gives [n3, n2].
            val pending = storage.getPendingNotifications().groupBy { it.solutionId }.map { it.value.last() }
            // The callback always runs on the main thread.
            withContext(Dispatchers.Main) { callback(pending) }
        }
    }


}
