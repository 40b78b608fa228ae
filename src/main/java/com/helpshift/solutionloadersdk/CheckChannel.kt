package com.helpshift.solutionloadersdk

/**
 * Why a status check is made.
 */
enum class CheckChannel {
    HEARTBEAT
}
