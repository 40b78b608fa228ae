/*
 * Builds named coroutine scopes on the main or IO dispatcher, and gives shorthands for running a
 * suspending block on either dispatcher.
 */
package io.cloudx.sdk.internal.util

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object ThreadUtils {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope itself.
     */
    fun createMainScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName(name))

    fun createIOScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(name))
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)
