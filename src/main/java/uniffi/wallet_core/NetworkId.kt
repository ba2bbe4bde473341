package uniffi.wallet_core

/**
 * Per-network identifier at the bridge boundary.
 */
enum class NetworkId {
    /**
     * Order matters if the enum is passed across the bridge by position; inserting a constant
     * shifts later ones.
     */
    ETHEREUM,
    BSC,
    TRON
    ;
    companion object
}
