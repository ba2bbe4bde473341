/*
 * Encodes AssetId as a one-based 4-byte integer: ordinal 0 is written as 1, and ordinal 2 as 3.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

object FfiConverterTypeAssetId: FfiConverterRustBuffer<AssetId> {
    override fun read(buf: ByteBuffer): AssetId {
        return try {
            // A code of 0 gives index -1, which throws the same way any too-large code does.
            AssetId.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: AssetId) = 4UL

    override fun write(value: AssetId, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
