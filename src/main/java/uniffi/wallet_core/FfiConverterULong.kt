/*
 * Carries ULong as an 8-byte signed Long by reinterpreting its bits, so values above
 * Long.MAX_VALUE travel as negatives and lift back unchanged.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

@Suppress("NOTHING_TO_INLINE")
internal object FfiConverterULong: FfiConverter<ULong, Long> {
    override inline fun lift(value: Long) = value.toULong()

    override inline fun read(buf: ByteBuffer) = lift(buf.getLong())

    override inline fun lower(value: ULong) = value.toLong()

    override inline fun allocationSize(value: ULong) = 8UL

    override inline fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
