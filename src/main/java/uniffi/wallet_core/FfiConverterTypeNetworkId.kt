/*
 * Carries NetworkId as a 4-byte integer equal to its ordinal plus one, so read subtracts 1 before
 * indexing values().
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeNetworkId: FfiConverterRustBuffer<NetworkId> {
    override fun read(buf: ByteBuffer): NetworkId {
        return try {
            NetworkId.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            // Codes below 1 or beyond the constant count end up here as a RuntimeException.
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: NetworkId) = 4UL

    override fun write(value: NetworkId, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
