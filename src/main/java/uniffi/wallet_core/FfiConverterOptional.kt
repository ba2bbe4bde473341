/*
 * Wraps an item converter for nullable values: one tag byte, then the item's own bytes only when a
 * value is present; the two objects at the end bind it to the fee and TRON types.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * A nullable value: a byte 0 for null, or 1 followed by the value written by [item].
 */
public open class FfiConverterOptional<T : Any>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer): T? {
        // Any nonzero tag reads as present.
        if (buf.get().toInt() == 0) return null
        return item.read(buf)
    }
    /**
     * Null needs only the tag byte.
     */
    override fun allocationSize(value: T?): ULong =
        if (value == null) 1UL else 1UL + item.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            item.write(value, buf)
        }
    }
}

public object FfiConverterOptionalTypeEvmFeeDto : FfiConverterOptional<EvmFeeDto>(FfiConverterTypeEvmFeeDto)
public object FfiConverterOptionalTypeTronMetaDto : FfiConverterOptional<TronMetaDto>(FfiConverterTypeTronMetaDto)
