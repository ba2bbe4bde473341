/*
 * Serializes SignedTransferDto as four consecutive strings: network, txidHex, rawHex,
 * signatureHex. Every field uses the same converter, so swapping two of them would still compile
 * but would put each value in the wrong field. For that reason read, allocationSize and write must
 * list the fields identically.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeSignedTransferDto: FfiConverterRustBuffer<SignedTransferDto> {
    override fun read(buf: ByteBuffer): SignedTransferDto {
        return SignedTransferDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SignedTransferDto) = (
            FfiConverterString.allocationSize(value.network) +
            FfiConverterString.allocationSize(value.txidHex) +
            FfiConverterString.allocationSize(value.rawHex) +
            FfiConverterString.allocationSize(value.signatureHex)
    )

    override fun write(value: SignedTransferDto, buf: ByteBuffer) {
        FfiConverterString.write(value.network, buf)
        FfiConverterString.write(value.txidHex, buf)
        FfiConverterString.write(value.rawHex, buf)
        FfiConverterString.write(value.signatureHex, buf)
    }
}
