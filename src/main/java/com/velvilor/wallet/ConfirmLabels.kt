package com.velvilor.wallet

import uniffi.wallet_core.AssetId

/**
 * Display strings for the transaction-confirm sheet.
 */
object ConfirmLabels {
    /** Human name of a network id as the core reports it ("ethereum", "bsc", "tron"). */
    fun networkDisplay(network: String): String = when (network) {
        "ethereum" -> "Ethereum"
        "bsc" -> "BNB Smart Chain"
        "tron" -> "TRON"
        else -> network
    }

    /** Asset with its token standard for USDT, e.g. "USDT (BEP-20)"; natives are the bare symbol. */
    fun assetLine(asset: AssetId, network: String): String = when (asset) {
        AssetId.USDT_ETH, AssetId.USDT_BSC, AssetId.USDT_TRON -> "USDT (${tokenStandard(network)})"
        else -> assetSymbol(asset)
    }

    fun assetSymbol(asset: AssetId): String = when (asset) {
        AssetId.ETH_NATIVE -> "ETH"
        AssetId.BNB_NATIVE -> "BNB"
        AssetId.TRX_NATIVE -> "TRX"
        AssetId.USDT_ETH, AssetId.USDT_BSC, AssetId.USDT_TRON -> "USDT"
    }

    private fun tokenStandard(network: String): String = when (network) {
        "ethereum" -> "ERC-20"
        "bsc" -> "BEP-20"
        "tron" -> "TRC-20"
        else -> networkDisplay(network)
    }
}
