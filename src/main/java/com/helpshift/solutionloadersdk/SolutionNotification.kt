/*
 * Holds one notification with Gson field names. syncNotifications removes duplicates by id, and
 * checkForNotifications groups entries by solutionId.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.annotations.SerializedName
import java.util.Date

data class SolutionNotification(
    @SerializedName("id") val id: String = "",
    @SerializedName("solutionId") val solutionId: String = "",
    @SerializedName("solutionUrl") val solutionUrl: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("timestamp") val timestamp: Date = Date(),
    @SerializedName("expiresAt") val expiresAt: Date? = null,
    @SerializedName("isRead") val isRead: Boolean = false
) {
    // Helper to copy with isRead = true
    fun copyAsRead(): SolutionNotification {
        // The original stays unchanged.
        return this.copy(isRead = true)
    }
}
