/*
 * Process-wide holder for a hashed user id plus user and app key-value maps; clear resets all
 * three.
 */
package io.cloudx.sdk.internal.state

internal object SdkKeyValueState {
    var hashedUserId: String? = null
    val userKeyValues: MutableMap<String, String> = mutableMapOf()
    val appKeyValues: MutableMap<String, String> = mutableMapOf()
    fun clear() {
        hashedUserId = null
        userKeyValues.clear()
        appKeyValues.clear()
    }
}
