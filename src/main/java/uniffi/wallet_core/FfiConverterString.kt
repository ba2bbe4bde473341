package uniffi.wallet_core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * A top-level string crosses as its raw UTF-8 bytes in a RustBuffer; a nested one is an Int
 * length followed by those bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // len, not capacity, bounds the string: the buffer may be larger.
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // Freed even when decoding fails; the buffer is always consumed by lift.
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().run {
            // Malformed input such as a lone surrogate throws rather than being silently replaced.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // Sized exactly: limit is the encoded byte count, with no length prefix at the top level.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // Worst case: 3 bytes of UTF-8 per UTF-16 unit, plus the length.
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // e.g. "abc" reserves 4 + 9 = 13 bytes but writes 4 + 3 = 7.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the UTF-8 byte count, not value.length; they differ for non-ASCII text.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
