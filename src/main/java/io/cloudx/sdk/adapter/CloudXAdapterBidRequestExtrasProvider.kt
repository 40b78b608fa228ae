package io.cloudx.sdk.adapter

import android.content.Context

/**
 * Network-specific values (e.g. a bid token) added to bid requests; null when none can be had.
 */
interface CloudXAdapterBidRequestExtrasProvider {
    suspend fun provideExtras(context: Context): Map<String, String>?
}
