package uniffi.wallet_core

/**
 * One derived account address on a network.
 */
data class AccountAddress (
    var network: NetworkId,
    var accountIndex: kotlin.UInt,
    var address: kotlin.String
) {
    /**
     * Empty companion object, there so companion extensions can attach to AccountAddress.
     */
    companion object
}
