package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * An Int count followed by the items.
 */
public object FfiConverterSequenceUInt : FfiConverterRustBuffer<List<UInt>> {
    override fun read(buf: ByteBuffer): List<UInt> {
        val len = buf.getInt()
        return List<UInt>(len) { FfiConverterUInt.read(buf) }
    }
    override fun allocationSize(value: List<UInt>): ULong =
        4UL + value.map { FfiConverterUInt.allocationSize(it) }.sum()
    override fun write(value: List<UInt>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach { FfiConverterUInt.write(it, buf) }
    }
}
