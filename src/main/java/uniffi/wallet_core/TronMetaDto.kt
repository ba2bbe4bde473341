package uniffi.wallet_core

/**
 * TRON reference block and limits of a transfer.
 */
data class TronMetaDto (
    var refBlockBytesHex: kotlin.String,
    var refBlockHashHex: kotlin.String,
    var expirationMs: kotlin.Long,
    var timestampMs: kotlin.Long,
    var feeLimitSun: kotlin.Long,
    var observedChainId: kotlin.ULong
) {
    /**
     * Empty companion object, there so companion extensions can attach to TronMetaDto.
     */
    companion object
}
