package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * A byte 0 for null, or 1 followed by the value.
 */
public object FfiConverterOptionalTypeEvmFeeDto : FfiConverterRustBuffer<EvmFeeDto?> {
    override fun read(buf: ByteBuffer): EvmFeeDto? {
        if (buf.get().toInt() == 0) return null
        return FfiConverterTypeEvmFeeDto.read(buf)
    }
    override fun allocationSize(value: EvmFeeDto?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeEvmFeeDto.allocationSize(value)
    override fun write(value: EvmFeeDto?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEvmFeeDto.write(value, buf)
        }
    }
}
