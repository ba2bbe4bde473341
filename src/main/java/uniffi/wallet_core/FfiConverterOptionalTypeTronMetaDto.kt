package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * A byte 0 for null, or 1 followed by the value.
 */
public object FfiConverterOptionalTypeTronMetaDto : FfiConverterRustBuffer<TronMetaDto?> {
    override fun read(buf: ByteBuffer): TronMetaDto? {
        if (buf.get().toInt() == 0) return null
        return FfiConverterTypeTronMetaDto.read(buf)
    }
    override fun allocationSize(value: TronMetaDto?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeTronMetaDto.allocationSize(value)
    override fun write(value: TronMetaDto?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTronMetaDto.write(value, buf)
        }
    }
}
