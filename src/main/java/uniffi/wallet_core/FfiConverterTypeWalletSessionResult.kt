/*
 * Serializes WalletSessionResult as an 8-byte session id, then the nested WalletPublicInfo
 * encoding, then the vault byte array, with read, size and write reusing each field's converter in
 * that order.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

public object FfiConverterTypeWalletSessionResult : FfiConverterRustBuffer<WalletSessionResult> {
    override fun read(buf: ByteBuffer): WalletSessionResult {
        return WalletSessionResult(
            sessionId = FfiConverterULong.read(buf), 
            info = FfiConverterTypeWalletPublicInfo.read(buf), 
            vault = FfiConverterByteArray.read(buf), 
        )
    }

    /**
     * Adds 8 bytes for sessionId to whatever the info and vault converters report.
     */
    override fun allocationSize(value: WalletSessionResult) = (
            FfiConverterULong.allocationSize(value.sessionId)
            + FfiConverterTypeWalletPublicInfo.allocationSize(value.info)
            + FfiConverterByteArray.allocationSize(value.vault)
    )

    override fun write(value: WalletSessionResult, buf: ByteBuffer) {
        FfiConverterULong.write(value.sessionId, buf)
        FfiConverterTypeWalletPublicInfo.write(value.info, buf)
        FfiConverterByteArray.write(value.vault, buf)
    }
}
