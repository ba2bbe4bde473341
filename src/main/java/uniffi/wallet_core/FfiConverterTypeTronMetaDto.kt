/*
 * Encodes TronMetaDto as two hex strings, three signed longs and one unsigned long. Each field
 * goes to its primitive converter in a fixed order shared by read, allocationSize and write.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeTronMetaDto: FfiConverterRustBuffer<TronMetaDto> {
    override fun read(buf: ByteBuffer): TronMetaDto {
        // The time and fee values go through the signed Long converter, while observedChainId uses
        // the unsigned one.
        return TronMetaDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TronMetaDto) = (
            FfiConverterString.allocationSize(value.refBlockBytesHex) +
            FfiConverterString.allocationSize(value.refBlockHashHex) +
            FfiConverterLong.allocationSize(value.expirationMs) +
            FfiConverterLong.allocationSize(value.timestampMs) +
            FfiConverterLong.allocationSize(value.feeLimitSun) +
            FfiConverterULong.allocationSize(value.observedChainId)
    )

    override fun write(value: TronMetaDto, buf: ByteBuffer) {
        FfiConverterString.write(value.refBlockBytesHex, buf)
        FfiConverterString.write(value.refBlockHashHex, buf)
        // expirationMs, timestampMs and feeLimitSun share one converter type, so only their
        // position tells them apart on the wire.
        FfiConverterLong.write(value.expirationMs, buf)
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterLong.write(value.feeLimitSun, buf)
        FfiConverterULong.write(value.observedChainId, buf)
    }
}
