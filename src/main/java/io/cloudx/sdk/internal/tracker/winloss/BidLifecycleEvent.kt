package io.cloudx.sdk.internal.tracker.winloss

/**
 * What happened to a bid, as the win/loss endpoint names it.
 */
enum class BidLifecycleEvent(val eventName: String) {
    LOAD_FAILED("load_failed"),
    RENDER_SUCCESS("render_success"),
    REWARD_EARNED("reward_earned"),
}

/**
 * Why a bid won or lost, with the code the win/loss endpoint takes.
 */
enum class LossReason(val code: Int) {
    BID_WON(0),
    INTERNAL_ERROR(1),
    LOST_TO_HIGHER_BID(102),
}
