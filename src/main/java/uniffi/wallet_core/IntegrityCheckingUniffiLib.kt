/*
 * Declares the JNA binding through which the native wallet core reports its contract version and
 * one 16-bit checksum per exported function, kept apart from UniffiLib as the existing comment
 * notes. Every method takes no arguments, and by default JNA binds each Kotlin method to the
 * exported C symbol of exactly the same name, so renaming a method breaks its lookup.
 */
package uniffi.wallet_core

import com.sun.jna.Library

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
//
// The `ffi_uniffi_contract_version` method and all checksums are put into `IntegrityCheckingUniffiLib`,
// separate from `UniffiLib`.
internal interface IntegrityCheckingUniffiLib : Library {
    /**
     * Unlike every checksum method in this interface, which returns a Short, this one returns an
     * Int.
     */
    fun ffi_wallet_core_uniffi_contract_version(
    ): Int
    /**
     * Short is signed on the JVM, so a native checksum such as 40000 arrives as 40000 - 65536 =
     * -25536.
     */
    fun uniffi_wallet_core_checksum_func_add_account(
    ): Short
    fun uniffi_wallet_core_checksum_func_argon2_benchmark(
    ): Short
    fun uniffi_wallet_core_checksum_func_cancel_transfer_intent(
    ): Short
    fun uniffi_wallet_core_checksum_func_change_pin(
    ): Short
    fun uniffi_wallet_core_checksum_func_confirm_and_sign_transfer(
    ): Short
    fun uniffi_wallet_core_checksum_func_create_transfer_intent(
    ): Short
    fun uniffi_wallet_core_checksum_func_create_wallet(
    ): Short
    fun uniffi_wallet_core_checksum_func_echo_probe(
    ): Short
    fun uniffi_wallet_core_checksum_func_get_addresses(
    ): Short
    fun uniffi_wallet_core_checksum_func_health_check(
    ): Short
    fun uniffi_wallet_core_checksum_func_import_wallet(
    ): Short
    fun uniffi_wallet_core_checksum_func_lock_all_sessions(
    ): Short
    fun uniffi_wallet_core_checksum_func_lock_session(
    ): Short
    fun uniffi_wallet_core_checksum_func_request_seed_reveal(
    ): Short
    fun uniffi_wallet_core_checksum_func_sensitiveview_redeem_mnemonic(
    ): Short
    fun uniffi_wallet_core_checksum_func_session_info(
    ): Short
    fun uniffi_wallet_core_checksum_func_set_account_counts(
    ): Short
    fun uniffi_wallet_core_checksum_func_sync_decrypt(
    ): Short
    fun uniffi_wallet_core_checksum_func_sync_encrypt(
    ): Short
    fun uniffi_wallet_core_checksum_func_sync_id(
    ): Short
    fun uniffi_wallet_core_checksum_func_transfer_intent_view(
    ): Short
    fun uniffi_wallet_core_checksum_func_unlock_wallet(
    ): Short
    fun uniffi_wallet_core_checksum_func_validate_tron_address(
    ): Short
    fun uniffi_wallet_core_checksum_func_verification_challenge(
    ): Short
    fun uniffi_wallet_core_checksum_func_verification_submit(
    ): Short
    /**
     * This is a checksum like the others, separate from the Int contract version declared above.
     */
    fun uniffi_wallet_core_checksum_func_wallet_core_version(
    ): Short
    
}
