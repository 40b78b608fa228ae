package io.cloudx.sdk

/**
 * The reward a rewarded ad grants, handed to the rewarded adapters.
 */
class CloudXReward
