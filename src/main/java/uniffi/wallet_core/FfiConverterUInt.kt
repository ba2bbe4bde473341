/*
 * Carries UInt as a 4-byte signed Int by reinterpreting its bits, so 4294967295u travels as -1 in
 * the buffer's current byte order.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

@Suppress("NOTHING_TO_INLINE")
internal object FfiConverterUInt: FfiConverter<UInt, Int> {
    override inline fun lift(value: Int) = value.toUInt()

    override inline fun read(buf: ByteBuffer) = lift(buf.getInt())

    override inline fun lower(value: UInt) = value.toInt()

    override inline fun allocationSize(value: UInt) = 4UL

    override inline fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
