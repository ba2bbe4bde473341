/*
 * Serializes a list as a four-byte count followed by each element in order through the item
 * converter; reading takes the count first and then reads exactly that many elements.
 */
package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * A list: an Int count followed by the items, each written by [item].
 */
public open class FfiConverterSequence<T>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    override fun read(buf: ByteBuffer): List<T> {
        val len = buf.getInt()
        return List(len) { item.read(buf) }
    }
    /**
     * Adds the count's 4 bytes to every element's own estimate, so an empty list needs exactly 4
     * bytes.
     */
    override fun allocationSize(value: List<T>): ULong =
        4UL + value.map { item.allocationSize(it) }.sum()
    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { item.write(it, buf) }
    }
}

public object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceUInt : FfiConverterSequence<UInt>(FfiConverterUInt)
public object FfiConverterSequenceTypeNetworkId : FfiConverterSequence<NetworkId>(FfiConverterTypeNetworkId)
public object FfiConverterSequenceTypeAccountAddress : FfiConverterSequence<AccountAddress>(FfiConverterTypeAccountAddress)
