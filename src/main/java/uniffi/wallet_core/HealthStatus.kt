/*
 * Mutable data holder for version, API level, build profile and networks.
 */
package uniffi.wallet_core

data class HealthStatus (
    var coreVersion: String,
    var apiLevel: UInt,
    var buildProfile: String,
    var supportedNetworks: List<NetworkId>
) {
    companion object
}
