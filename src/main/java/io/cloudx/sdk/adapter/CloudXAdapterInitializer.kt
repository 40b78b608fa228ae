package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.util.CXResult

/**
 * Initializes one ad network's SDK with the init data its bidder entry in the config holds.
 */
interface CloudXAdapterInitializer {
    suspend fun initialize(context: Context, initData: Bundle, testMode: Boolean): CXResult<Unit>
}
