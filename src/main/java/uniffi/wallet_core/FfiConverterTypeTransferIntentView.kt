/*
 * Moves a TransferIntentView across the buffer as ten fields: an unsigned long id, a string, an
 * AssetId enum, six strings and an unsigned long expiry. The asset field reuses
 * FfiConverterTypeAssetId, so it travels as a one-based 4-byte code, and a bad code makes read
 * throw. allocationSize totals each field's size so the buffer can be sized before write, and read
 * must consume fields in the order write emits them.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeTransferIntentView: FfiConverterRustBuffer<TransferIntentView> {
    override fun read(buf: ByteBuffer): TransferIntentView {
        // Fields are positional and six strings sit in a row, so reordering them would mix up
        // values without any type error.
        return TransferIntentView(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeAssetId.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TransferIntentView) = (
            FfiConverterULong.allocationSize(value.intentId) +
            FfiConverterString.allocationSize(value.network) +
            FfiConverterTypeAssetId.allocationSize(value.asset) +
            FfiConverterString.allocationSize(value.fromAddress) +
            FfiConverterString.allocationSize(value.toAddress) +
            FfiConverterString.allocationSize(value.amountDisplay) +
            FfiConverterString.allocationSize(value.feeDisplay) +
            FfiConverterString.allocationSize(value.feeAsset) +
            FfiConverterString.allocationSize(value.totalDisplay) +
            FfiConverterULong.allocationSize(value.expiresAtMs)
    )

    override fun write(value: TransferIntentView, buf: ByteBuffer) {
        FfiConverterULong.write(value.intentId, buf)
        FfiConverterString.write(value.network, buf)
        FfiConverterTypeAssetId.write(value.asset, buf)
        FfiConverterString.write(value.fromAddress, buf)
        FfiConverterString.write(value.toAddress, buf)
        FfiConverterString.write(value.amountDisplay, buf)
        FfiConverterString.write(value.feeDisplay, buf)
        FfiConverterString.write(value.feeAsset, buf)
        FfiConverterString.write(value.totalDisplay, buf)
        FfiConverterULong.write(value.expiresAtMs, buf)
    }
}
