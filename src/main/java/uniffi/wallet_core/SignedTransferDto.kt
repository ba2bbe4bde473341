package uniffi.wallet_core

/**
 * Result of signing a transfer.
 */
data class SignedTransferDto (
    var network: kotlin.String, 
    var txidHex: kotlin.String, 
    var rawHex: kotlin.String, 
    var signatureHex: kotlin.String
) {
    
    /**
     * Empty companion lets extensions add static-style helpers.
     */
    companion object
}
