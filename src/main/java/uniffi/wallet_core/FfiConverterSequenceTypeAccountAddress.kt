package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * An Int count followed by the items.
 */
public object FfiConverterSequenceTypeAccountAddress : FfiConverterRustBuffer<List<AccountAddress>> {
    override fun read(buf: ByteBuffer): List<AccountAddress> {
        val len = buf.getInt()
        return List<AccountAddress>(len) { FfiConverterTypeAccountAddress.read(buf) }
    }
    override fun allocationSize(value: List<AccountAddress>): ULong =
        4UL + value.map { FfiConverterTypeAccountAddress.allocationSize(it) }.sum()
    override fun write(value: List<AccountAddress>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach { FfiConverterTypeAccountAddress.write(it, buf) }
    }
}
