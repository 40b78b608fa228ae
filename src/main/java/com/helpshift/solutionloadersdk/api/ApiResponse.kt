package com.helpshift.solutionloadersdk.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The envelope of every endpoint's answer: data holds the payload, or an error text when not successful.
 */
data class ApiResponse(
    @SerializedName("success") val isSuccess: Boolean = false,
    @SerializedName("data") val data: JsonElement? = null,
    @SerializedName("message") val message: String? = null
)
