/*
 * JNA mirror of the native call-status struct: a Byte code, tested against three constants, and an
 * error buffer.
 */
package uniffi.wallet_core

import com.sun.jna.Structure

/**
 * FieldOrder fixes the memory layout that JNA uses, code first and then error_buf, and this must
 * match the native struct.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            return UniffiRustCallStatus.ByValue().also {
                it.code = code
                it.error_buf = errorBuf
            }
        }
    }

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
