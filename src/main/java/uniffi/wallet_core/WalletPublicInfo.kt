package uniffi.wallet_core

/**
 * Public wallet metadata. Holds no key material.
 */
@SuppressWarnings("NewApi") data class WalletPublicInfo (
    var `walletId`: kotlin.String, 
    var `name`: kotlin.String, 
    var `evmAccounts`: kotlin.UInt, 
    var `tronAccounts`: kotlin.UInt
)
