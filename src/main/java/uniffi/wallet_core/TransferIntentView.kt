package uniffi.wallet_core

/**
 * Display data of a transfer intent returned by the bridge.
 */
data class TransferIntentView (
    var intentId: kotlin.ULong, 
    var network: kotlin.String, 
    var asset: AssetId, 
    var fromAddress: kotlin.String, 
    var toAddress: kotlin.String, 
    var amountDisplay: kotlin.String, 
    var feeDisplay: kotlin.String, 
    var feeAsset: kotlin.String, 
    var totalDisplay: kotlin.String, 
    var expiresAtMs: kotlin.ULong
) {
    
    companion object
}
