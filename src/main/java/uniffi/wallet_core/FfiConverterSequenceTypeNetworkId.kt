package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * An Int count followed by the items.
 */
public object FfiConverterSequenceTypeNetworkId : FfiConverterRustBuffer<List<NetworkId>> {
    override fun read(buf: ByteBuffer): List<NetworkId> {
        val len = buf.getInt()
        return List<NetworkId>(len) { FfiConverterTypeNetworkId.read(buf) }
    }
    override fun allocationSize(value: List<NetworkId>): ULong =
        4UL + value.map { FfiConverterTypeNetworkId.allocationSize(it) }.sum()
    override fun write(value: List<NetworkId>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach { FfiConverterTypeNetworkId.write(it, buf) }
    }
}
