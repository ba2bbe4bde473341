package uniffi.wallet_core

/**
 * Result holding a session handle, the public wallet info and the vault blob.
 */
data class WalletSessionResult (
    /**
     * Session handle for subsequent operations.
     */
    var `sessionId`: kotlin.ULong, 
    /**
     * Public wallet metadata.
     */
    var `info`: WalletPublicInfo, 
    /**
     * Vault state blob.
     */
    var `vault`: kotlin.ByteArray
) {
    /**
     * Empty companion object lets other code attach extension functions callable as
     * WalletSessionResult.name().
     */
    companion object
}
