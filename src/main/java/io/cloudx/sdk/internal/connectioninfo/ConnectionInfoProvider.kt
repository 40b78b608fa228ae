package io.cloudx.sdk.internal.connectioninfo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider

/**
 * Provides network connection information including network availability and connection type.
 *
 * ## Overview
 * This provider uses [ConnectivityManager] and [TelephonyManager] to detect network
 * connectivity status and characteristics. It's designed for synchronous, on-demand
 * queries without continuous monitoring.
 *
 * ## Thread Safety
 * This class is thread-safe for:
 * - Getting instance ([getInstance])
 * - Getting [ConnectionInfo] at any time
 *
 * ## Permissions
 * This provider requires the following permissions:
 * - [Manifest.permission.ACCESS_NETWORK_STATE] (normal permission, auto-granted)
 * - [Manifest.permission.READ_PHONE_STATE] (optional, for precise mobile network type)
 *
 * If [Manifest.permission.READ_PHONE_STATE] is not granted, the provider will still
 * detect network availability but may return [ConnectionType.MobileUnknown] for mobile networks.
 *
 * ## Network Detection
 * The provider uses [ConnectivityManager.getNetworkCapabilities] on the active network.
 * If the network is available but its transport cannot be determined, [ConnectionType.Unknown]
 * is returned.
 *
 * ## Connection Types
 * This provider can distinguish between:
 * - Wi-Fi
 * - Ethernet
 * - Mobile networks (specific type when READ_PHONE_STATE is granted)
 * - Unknown connection type
 *
 * @see ConnectionInfo for the returned data model
 * @see ConnectionType for the supported network types
 */
class ConnectionInfoProvider(
    private val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager?,
    private val hasTelephony: Boolean,
    private val buildInfo: BuildInfoProvider,
) {
    /**
     * Gets the current network connection information.
     *
     * This method queries the system's connectivity services to determine
     * if the device has network access and what type of connection is active.
     *
     * The detection strategy:
     * - Uses [ConnectivityManager.getNetworkCapabilities] of the active network
     * - Validates that the network has [NetworkCapabilities.NET_CAPABILITY_INTERNET]
     * - Logs when the network is not [NetworkCapabilities.NET_CAPABILITY_VALIDATED]
     *
     * ## Important Notes
     * - Returns `null` if there is no network connectivity
     * - Returns [ConnectionInfo] with appropriate [ConnectionType] if network is available
     * - Returns `null` if any errors occur during detection
     * - May return network info even if not fully validated (e.g., captive portals)
     *
     * ## Performance
     * - Does not perform network I/O, only queries system services
     *
     * @return [ConnectionInfo] representing the current connection state, or `null` if:
     *         - No active network is available
     *         - Network capabilities are unavailable or indicate no internet access
     *         - An error occurred during detection
     */
    fun getConnectionInfo(): ConnectionInfo? {
        // Every failure path yields null, so callers cannot tell "no network" from "detection
        // failed". Both mean the connection is unknown.
        return try {
            getModernConnectionInfo()
        } catch (e: SecurityException) {
            // SecurityException must be caught before Exception. Otherwise the general handler
            // would swallow it and the permission-specific log message would never appear.
            logger.e("Missing permission to access network state", e)
            null
        } catch (e: Exception) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        }
    }

    /**
     * Gets connection info using the NetworkCapabilities API.
     */
    @Suppress("DEPRECATION")
    private fun getModernConnectionInfo(): ConnectionInfo? {
        // The query happens on each call and nothing is cached, so the result reflects the active
        // network at this moment. Null means no default network, e.g. airplane mode.
        val network = connectivityManager.activeNetwork ?: run {
            logger.d("No active network")
            return null // No active network
        }

        // Capabilities can be null if the network disconnects between the activeNetwork read and
        // this call.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: run {
            logger.d("No network capabilities for active network")
            return null
        }

        // Check if network has internet capability
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // A network without NET_CAPABILITY_INTERNET is treated exactly like having no network.
            logger.d("Network lacks internet capability")
            return null
        }

        // Log if network is not validated (may be captive portal or initial connection)
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // This is only logged and does not stop detection, so a captive portal or a
            // not-yet-validated network still returns a non-null ConnectionInfo.
            logger.d("Network not yet validated (may be captive portal or initial connection)")
        }

        // Determine connection type based on transport
        val connectionType = when {
            // The order of checks decides the type when several transports are reported. Wi-Fi
            // wins over Ethernet, and Ethernet wins over cellular.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                ConnectionType.WIFI

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                ConnectionType.Ethernet

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                getMobileConnectionType()

            else ->
                ConnectionType.Unknown
        }

        return ConnectionInfo(type = connectionType)
    }

    /**
     * Determines specific mobile connection type using TelephonyManager.
     *
     * Requires [Manifest.permission.READ_PHONE_STATE] permission for accurate results.
     * If permission is not granted, returns [ConnectionType.MobileUnknown].
     */
    private fun getMobileConnectionType(): ConnectionType {
        // This covers devices without the telephony feature and devices where the service lookup
        // in create failed. TelephonyManager is never touched then.
        if (!hasTelephony || telephonyManager == null) {
            return ConnectionType.MobileUnknown
        }

        return try {
            // Get network type - use dataNetworkType if available (API 24+),
            // otherwise fall back to networkType (deprecated but necessary for older devices)
            val networkType = if (buildInfo.isAtLeastNougat()) {
                // dataNetworkType reports the type of the data connection and exists from API 24.
                // Older devices fall back to networkType.
                telephonyManager.dataNetworkType
            } else {
                @Suppress("DEPRECATION")
                telephonyManager.networkType
            }

            // The raw TelephonyManager NETWORK_TYPE_* integer is mapped to a ConnectionType here.
            ConnectionType.fromNetworkType(networkType)
        } catch (e: SecurityException) {
            // READ_PHONE_STATE permission not granted or insufficient
            logger.e("Missing permission for telephony data", e)
            // Telephony failures downgrade to MobileUnknown instead of null, so a working cellular
            // connection is still reported as mobile.
            ConnectionType.MobileUnknown
        } catch (e: Exception) {
            // Any other error getting network type
            logger.e("Error getting mobile network type", e)
            ConnectionType.MobileUnknown
        }
    }

    companion object {
        private val logger = CXLogger.forComponent("ConnectionInfoProvider")

        /**
         * Creates a new instance of [ConnectionInfoProvider].
         *
         * Initializes system services ([ConnectivityManager] and [TelephonyManager]).
         * [TelephonyManager] may be `null` if the device cannot retrieve it.
         */
        fun create(
            context: android.content.Context,
            buildInfo: BuildInfoProvider = BuildInfoProvider()
        ): ConnectionInfoProvider {
            val connectivityManager =
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // The feature is checked first so the telephony service is never requested on devices
            // without it, such as Wi-Fi-only tablets.
            val hasTelephony = context.packageManager
                .hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)
            val telephonyManager = if (hasTelephony) {
                try {
                    @Suppress("DEPRECATION")
                    context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as TelephonyManager
                } catch (e: Exception) {
                    // A lookup failure is treated like having no telephony service, and mobile
                    // connections then report MobileUnknown.
                    logger.w("Telephony feature present but service unavailable", e)
                    null
                }
            } else {
                null
            }

            return ConnectionInfoProvider(
                connectivityManager,
                telephonyManager,
                hasTelephony,
                buildInfo,
            )
        }

        /**
         * Singleton instance of [ConnectionInfoProvider].
         *
         * Uses [ApplicationContext] for a valid [android.content.Context].
         * Lazily initialized on first access.
         */
        val instance: ConnectionInfoProvider by lazy {
            // lazy is synchronized by default, so create runs once even when several threads
            // access the instance for the first time at the same moment.
            create(
                context = ApplicationContext(),
                buildInfo = BuildInfoProvider()
            )
        }
    }
}
