package uniffi.wallet_core

/**
 * Transferable assets; crosses the bridge as ordinal plus one, so the order is fixed.
 */
enum class AssetId {
    /**
     * New entries go last: reordering changes the value each entry crosses as.
     */
    ETH_NATIVE,
    BNB_NATIVE,
    TRX_NATIVE,
    USDT_ETH,
    USDT_BSC,
    USDT_TRON;
    companion object
}
