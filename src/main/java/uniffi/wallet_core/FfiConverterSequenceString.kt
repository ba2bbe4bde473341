package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * An Int count followed by the items.
 */
public object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) { FfiConverterString.read(buf) }
    }
    override fun allocationSize(value: List<String>): ULong =
        4UL + value.map { FfiConverterString.allocationSize(it) }.sum()
    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach { FfiConverterString.write(it, buf) }
    }
}
