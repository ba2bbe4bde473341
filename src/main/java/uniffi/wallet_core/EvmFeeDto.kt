package uniffi.wallet_core

/**
 * EVM fee fields of a transfer; prices are decimal wei strings.
 */
data class EvmFeeDto (
    var eip1559: kotlin.Boolean,
    var gasLimit: kotlin.ULong,
    var maxFeePerGas: kotlin.String,
    var maxPriorityFeePerGas: kotlin.String,
    var gasPrice: kotlin.String,
    var nonce: kotlin.ULong,
    var observedChainId: kotlin.ULong
) {
    /**
     * Empty companion object, there so companion extensions can attach to EvmFeeDto.
     */
    companion object
}
