/*
 * Serializes WalletPublicInfo field by field, two strings then two UInts, with read,
 * allocationSize and write all visiting walletId, name, evmAccounts and tronAccounts in the same
 * order.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

public object FfiConverterTypeWalletPublicInfo : FfiConverterRustBuffer<WalletPublicInfo> {
    override fun read(buf: ByteBuffer): WalletPublicInfo {
        return WalletPublicInfo(
            walletId = FfiConverterString.read(buf), 
            name = FfiConverterString.read(buf), 
            evmAccounts = FfiConverterUInt.read(buf), 
            tronAccounts = FfiConverterUInt.read(buf), 
        )
    }

    /**
     * The two UInt counts add a fixed 8 bytes, so only the two strings vary in size.
     */
    override fun allocationSize(value: WalletPublicInfo) = (
            FfiConverterString.allocationSize(value.walletId)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterUInt.allocationSize(value.evmAccounts)
            + FfiConverterUInt.allocationSize(value.tronAccounts)
    )

    /**
     * Write order must match read, because no field tags are written and a swapped pair would be
     * read back into the wrong fields.
     */
    override fun write(value: WalletPublicInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.walletId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterUInt.write(value.evmAccounts, buf)
        FfiConverterUInt.write(value.tronAccounts, buf)
    }
}
