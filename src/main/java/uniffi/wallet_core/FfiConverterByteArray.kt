package uniffi.wallet_core

import java.nio.ByteBuffer

/**
 * Bytes are an Int length followed by the bytes, at the top level too.
 */
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // A negative length makes ByteArray throw; one longer than the data underflows the buffer.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    /**
     * Exact size, e.g. 10 bytes take 4 + 10 = 14.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
