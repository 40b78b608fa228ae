/*
 * Gson-mapped payload naming a solution, its game and its URL, with every field defaulting to an
 * empty string.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.annotations.SerializedName

internal data class SolutionPayload(
    @SerializedName("solutionId") val solutionId: String = "",
    @SerializedName("gameId") val gameId: String = "",
    @SerializedName("solutionUrl") val solutionUrl: String = ""
)
