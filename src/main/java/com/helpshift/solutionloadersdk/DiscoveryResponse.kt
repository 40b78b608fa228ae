/*
 * Discovery's JSON answer as Gson maps it: an active flag and an endpoint URL.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.annotations.SerializedName

internal data class DiscoveryResponse(
    @SerializedName("isActive") val isActive: Boolean = false,
    @SerializedName("endpointUrl") val endpointUrl: String = ""
)
