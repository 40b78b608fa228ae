package io.cloudx.sdk.internal.tracker.metrics

/**
 * Kinds of SDK metrics, by the type code the metrics back end files them under.
 */
sealed class MetricsType(val typeCode: String) {

    sealed class Method(typeCode: String) : MetricsType(typeCode) {
        object SdkInitMethod : Method("method_sdk_init")
    }

    sealed class Network(typeCode: String) : MetricsType(typeCode) {
        object SdkInit : Network("network_call_sdk_init_req")
        object AdapterInit : Network("network_call_adapter_init")
        object GeoApi : Network("network_call_geo_req")
        object BidRequest : Network("network_call_bid_req")
        object AdapterLoad : Network("network_call_adapter_load")
        object TimeToFirstAd : Network("time_to_first_ad")
    }
}
