package com.helpshift.solutionloadersdk

import android.util.Log
import com.helpshift.solutionloadersdk.core.LogCategory
import com.helpshift.solutionloadersdk.core.SdkLogger
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches notifications from the backend and merges them with the stored ones that have not expired.
 * Expired stored notifications are dropped. The merged notifications are removed from local storage
 * and then handed to the callback on the Main thread.
 */
suspend fun SolutionLoaderSDK.loadNotifications(callback: (List<SolutionNotification>) -> Unit) {
    // Only an explicit false returns early; a null value goes on to fetch.
    if (SolutionLoaderSDK.isFeatureEnabled.value == false) {
        callback(emptyList())
        return
    }
    // A thrown exception or a null engine gives an empty fetch, so stored notifications are still
    // delivered.
    val notifications = try {
        engine?.runAndRecordActivity {
            api.fetchNotifications(
                engine?.gameId ?: "",
                engine?.playerId ?: "",
                engine?.deviceId ?: ""
            )
        }
    } catch (e: Exception) {
        Log.d("SDK_Notification", "Notification error: $e")
        null
    } ?: emptyList()
    // One timestamp for every expiry check; an expiry equal to now counts as expired.
    val now = Date()
    // 1. Get all currently stored notifications whose expiry is null or in the future
    val stored = storage.getPendingNotifications().filter { notification ->
        notification.expiresAt == null || notification.expiresAt > now
    }.toMutableList()
    // 2. Add new notifications if not already present (by id)
    for (notification in notifications) {
        // On a duplicate id the stored copy is kept and the fetched one dropped.
        val exists = stored.any { it.id == notification.id }
        if (!exists) {
            stored.add(notification)
        }
    }
    // 3. Create returnList in memory only
    val returnList = stored.toList() // snapshot, will not be modified
    // 4. Remove all notifications in returnList from the stored list
    val idsToRemove = returnList.map { it.id }.toSet()
    stored.removeAll { it.id in idsToRemove }
    // 5. Save the rest (may be empty) to local storage
    storage.savePendingNotifications(stored)
    // 6. Hand the notifications to the callback on the Main thread
    withContext(Dispatchers.Main) {
        // The callback always runs on Main, after storage has been rewritten.
        callback(returnList)
        SdkLogger.logInfo(
            LogCategory.STORAGE,
            "Delivered ${returnList.size} notifications and removed from storage."
        )
    }
}
