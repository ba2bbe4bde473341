package uniffi.wallet_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Field order must match the native struct layout exactly; reordering shifts every field JNA reads
 * by value.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JVM only supports signed values.
    // When dealing with these fields, make sure to call `toULong()`.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    fun asByteBuffer(): java.nio.ByteBuffer? {
        // The view covers only len bytes, not capacity, and is forced big-endian so multi-byte
        // reads match the serialized layout.
        return this.data?.getByteBuffer(0, this.len)?.also {
            it.order(java.nio.ByteOrder.BIG_ENDIAN)
        }
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): ByValue {
            return uniffiRustCall() { status ->
                // Note: need to convert the size to a `Long` value to make this work with JVM.
                UniffiLib.INSTANCE.ffi_wallet_core_rustbuffer_alloc(size.toLong(), status)
            }.also {
                // A null data pointer would make asByteBuffer return null and every later read
                // fail, so allocation fails right away and reports the requested size.
                if(it.data == null) {
                    throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
                }
            }
        }

        /**
         * Values above Long.MAX_VALUE wrap to negative when stored, so callers must read them back
         * with toULong().
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): ByValue =
            ByValue().also {
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        /**
         * The buffer must not be used after free, and freeing it twice hands the same memory back
         * to the native side twice.
         */
        internal fun free(buf: ByValue) {
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.ffi_wallet_core_rustbuffer_free(buf, status)
            }
        }
    }
}
