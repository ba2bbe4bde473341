/*
 * Maps UByte to one signed byte and back by reinterpreting its bits, so 255u lowers to -1 and
 * lifts back to 255u.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

@Suppress("NOTHING_TO_INLINE")
internal object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override inline fun lift(value: Byte) = value.toUByte()

    override inline fun read(buf: ByteBuffer) = lift(buf.get())

    override inline fun lower(value: UByte) = value.toByte()

    override inline fun allocationSize(value: UByte) = 1UL

    override inline fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
