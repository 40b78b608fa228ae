/*
 * Describes a connection by a coarse type. fromNetworkType maps TelephonyManager network type
 * constants onto mobile generations.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.telephony.TelephonyManager

data class ConnectionInfo(val type: ConnectionType)

enum class ConnectionType {
    Unknown,
    Ethernet,
    WIFI,
    MobileUnknown,
    Mobile2G,
    Mobile3G,
    Mobile4G,
    Mobile5G;

    companion object {
        /**
         * Any code not listed, NETWORK_TYPE_UNKNOWN included, gives MobileUnknown; this function
         * never returns Unknown, Ethernet or WIFI.
         */
        fun fromNetworkType(networkType: Int): ConnectionType = when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> Mobile2G

            // EHRPD and TD_SCDMA are grouped with the 3G types.
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> Mobile3G

            // IWLAN is counted as 4G here.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> Mobile4G

            TelephonyManager.NETWORK_TYPE_NR -> Mobile5G

            else -> MobileUnknown
        }
    }
}
