/*
 * The notifications endpoint's payload as Gson maps it: a list of items, each with an id, an
 * optional solution, a message and an optional expiry date.
 */
package com.helpshift.solutionloadersdk.api

import com.google.gson.annotations.SerializedName
import java.util.Date

internal data class NotificationResponse(
    @SerializedName("notifications") val notifications: List<NotificationItem> = emptyList()
)

internal data class NotificationItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("solutionId") val solutionId: String? = null,
    @SerializedName("solutionUrl") val solutionUrl: String? = null,
    @SerializedName("message") val message: String = "",
    @SerializedName("expiresAt") val expiresAt: Date? = null
)
