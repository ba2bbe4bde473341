/*
 * Declares the JNA binding to the native wallet_core library and loads it once, on first access to
 * INSTANCE. Loading happens in two steps. First a separate IntegrityCheckingUniffiLib handle is
 * loaded and passed to the contract-version and checksum checks, and only after that is the full
 * interface loaded under the same library name. Each exported call takes a UniffiRustCallStatus as
 * its last argument for the native side to fill. RustBuffer and ForeignBytes carry byte payloads
 * across, and the rust_future groups drive asynchronous results through a Long handle.
 */
package uniffi.wallet_core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// The Ffi Lib
internal interface UniffiLib : Library {
    companion object {
        /**
         * by lazy uses Kotlin's default synchronized mode, so concurrent first accesses run this
         * block only once; if the block throws, no value is stored and the next access to INSTANCE
         * runs the whole block again, both checks included.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Both Native.load calls receive findLibraryName of this one name, so the library that
            // passes the checks and the one whose methods are then called are looked up from the
            // same input.
            val componentName = "wallet_core"
            // For large crates we prevent `MethodTooLargeException`.
            // N.B. the name of the extension is very misleading, since it is
            // rather `InterfaceTooLargeException`, caused by too many methods
            // in the interface for large crates.
            //
            // By splitting the otherwise huge interface into two parts
            // * UniffiLib
            // * IntegrityCheckingUniffiLib
            // we allow for more methods in the UniffiLib interface.
            //
            // The contract version and checksum methods are put into
            // `IntegrityCheckingUniffiLib` and these methods are called only once,
            // when the library is loaded.
            val lib = Native.load<IntegrityCheckingUniffiLib>(
                findLibraryName(componentName),
                IntegrityCheckingUniffiLib::class.java
            )
            // The two checks run before UniffiLib is loaded; if either throws, the exception
            // leaves the lazy block and INSTANCE is never set, so no wallet call can go out
            // through a library that did not pass them.
            uniffiCheckContractApiVersion(lib)
            uniffiCheckApiChecksums(lib)
            // The last expression of the lazy block becomes INSTANCE; the
            // IntegrityCheckingUniffiLib handle is used only by the two checks above and is not
            // kept.
            Native.load<UniffiLib>(findLibraryName(componentName), UniffiLib::class.java)
        }
    }

    /**
     * JNA binds each method to the native symbol of the same name. uniffi_out_err is a plain
     * Structure, not ByValue, so JNA passes it by reference: native code writes the outcome code
     * and any error buffer into it, and JNA copies them back into the Kotlin object after the call
     * for the caller to inspect.
     */
    fun uniffi_wallet_core_fn_func_add_account(`sessionId`: Long, `network`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_argon2_benchmark(`mKib`: Int, `t`: Int, `p`: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Methods returning Unit, like this one and the two lock calls, have no return value to carry
     * a result, so their outcome is visible only through uniffi_out_err.
     */
    fun uniffi_wallet_core_fn_func_cancel_transfer_intent(`intentId`: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_wallet_core_fn_func_change_pin(`vaultBytes`: RustBuffer.ByValue, `oldPin`: RustBuffer.ByValue, `newPin`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_confirm_and_sign_transfer(`sessionId`: Long, `intentId`: Long, `pin`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_create_transfer_intent(`sessionId`: Long, `asset`: RustBuffer.ByValue, `accountIndex`: Int, `to`: RustBuffer.ByValue, `amount`: RustBuffer.ByValue, `evmFee`: RustBuffer.ByValue, `tronMeta`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_create_wallet(`name`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, `words`: Byte, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_echo_probe(`input`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_get_addresses(`sessionId`: Long, `network`: RustBuffer.ByValue, `count`: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_health_check(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_import_wallet(`words`: RustBuffer.ByValue, `name`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, `evmAccounts`: Int, `tronAccounts`: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_lock_all_sessions(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_wallet_core_fn_func_lock_session(`sessionId`: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * Returns a bare Long instead of a RustBuffer, the same type that
     * sensitiveview_redeem_mnemonic accepts as its token.
     */
    fun uniffi_wallet_core_fn_func_request_seed_reveal(`sessionId`: Long, `pin`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_wallet_core_fn_func_sensitiveview_redeem_mnemonic(`token`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_session_info(`sessionId`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_set_account_counts(`sessionId`: Long, `evmAccounts`: Int, `tronAccounts`: Int, `pin`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_sync_decrypt(`sessionId`: Long, `kind`: RustBuffer.ByValue, `revision`: Long, `blob`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_sync_encrypt(`sessionId`: Long, `kind`: RustBuffer.ByValue, `revision`: Long, `plaintext`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_sync_id(`sessionId`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_transfer_intent_view(`intentId`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_unlock_wallet(`vaultBytes`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, `walletId`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Returns a raw Byte, not a Boolean; JNA reads it as a signed one-byte integer, and turning it
     * into a truth value is left to the caller, as with verification_submit.
     */
    fun uniffi_wallet_core_fn_func_validate_tron_address(`address`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte
    fun uniffi_wallet_core_fn_func_verification_challenge(`sessionId`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_wallet_core_fn_func_verification_submit(`sessionId`: Long, `answers`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte
    fun uniffi_wallet_core_fn_func_wallet_core_version(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * alloc, from_bytes, free and reserve let the Kotlin side have the native library allocate,
     * copy in, release and grow buffers; like the wallet calls, each reports through
     * uniffi_out_err.
     */
    fun ffi_wallet_core_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The ByValue marker tells JNA to pass the ForeignBytes struct itself rather than a pointer to
     * it.
     */
    fun ffi_wallet_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_wallet_core_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * buf is passed by value, so the native side works on a copy of the struct; any new pointer or
     * capacity can only reach Kotlin through the returned RustBuffer.
     */
    fun ffi_wallet_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue, `additional`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Each rust_future group of poll, cancel, free and complete serves one return type. poll takes
     * the handle, a continuation callback and a Long that native code passes back as the
     * callback's data argument along with a poll result. complete yields the value and fills
     * uniffi_out_err, while cancel and free take only the handle.
     */
    fun ffi_wallet_core_rust_future_poll_u8(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_u8(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_u8(`handle`: Long): Unit
    /**
     * Unsigned native types come back as the signed JVM type of the same width, so u8 and i8 both
     * return Byte; a u8 of 200 reads as -56, and 200 is recovered with toUByte() or by masking
     * with 0xFF.
     */
    fun ffi_wallet_core_rust_future_complete_u8(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Byte
    fun ffi_wallet_core_rust_future_poll_i8(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_i8(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_i8(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_i8(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Byte
    fun ffi_wallet_core_rust_future_poll_u16(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_u16(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_u16(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_u16(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Short
    fun ffi_wallet_core_rust_future_poll_i16(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_i16(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_i16(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_i16(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Short
    fun ffi_wallet_core_rust_future_poll_u32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_u32(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_u32(`handle`: Long): Unit
    /**
     * u32 shares Int with i32, so a u32 of 3,000,000,000 arrives as -1,294,967,296 until it is
     * reinterpreted with toUInt().
     */
    fun ffi_wallet_core_rust_future_complete_u32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int
    fun ffi_wallet_core_rust_future_poll_i32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_i32(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_i32(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_i32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int
    fun ffi_wallet_core_rust_future_poll_u64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_u64(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_u64(`handle`: Long): Unit
    /**
     * u64 shares Long with i64; any value above Long.MAX_VALUE appears negative.
     */
    fun ffi_wallet_core_rust_future_complete_u64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Long
    fun ffi_wallet_core_rust_future_poll_i64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_i64(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_i64(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_i64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Long
    fun ffi_wallet_core_rust_future_poll_f32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_f32(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_f32(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_f32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Float
    fun ffi_wallet_core_rust_future_poll_f64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_f64(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_f64(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_f64(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Double
    fun ffi_wallet_core_rust_future_poll_pointer(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_pointer(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_pointer(`handle`: Long): Unit
    /**
     * This is the only complete function with a nullable return, because JNA maps a native null
     * pointer to a Kotlin null.
     */
    fun ffi_wallet_core_rust_future_complete_pointer(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Pointer?
    fun ffi_wallet_core_rust_future_poll_rust_buffer(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_rust_buffer(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_rust_buffer(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_complete_rust_buffer(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_wallet_core_rust_future_poll_void(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long): Unit
    fun ffi_wallet_core_rust_future_cancel_void(`handle`: Long): Unit
    fun ffi_wallet_core_rust_future_free_void(`handle`: Long): Unit
    /**
     * As with the Unit wallet calls, the void variant reports completion and failure only through
     * uniffi_out_err.
     */
    fun ffi_wallet_core_rust_future_complete_void(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Unit
}
