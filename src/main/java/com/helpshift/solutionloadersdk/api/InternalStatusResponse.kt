package com.helpshift.solutionloadersdk.api

import com.google.gson.annotations.SerializedName

/**
 * command: "openSolution" (with solutionUrl), "featureDisabled", or anything else for close.
 */
internal data class InternalStatusResponse(
    @SerializedName("command") val command: String? = null,
    @SerializedName("solutionUrl") val solutionUrl: String? = null
)
