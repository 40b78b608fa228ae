package com.helpshift.solutionloadersdk.api

import com.google.gson.annotations.SerializedName

internal data class NotificationResponse(
    @SerializedName("notifications") val notifications: List<NotificationItem> = emptyList()
)

internal data class NotificationItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("solutionUrl") val solutionUrl: String? = null,
    @SerializedName("message") val message: String = ""
)
