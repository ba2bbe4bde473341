package uniffi.wallet_core

import com.sun.jna.Library

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
//
// The `ffi_uniffi_contract_version` method and all checksums are put into `IntegrityCheckingUniffiLib`,
// separate from `UniffiLib`.
internal interface IntegrityCheckingUniffiLib : Library {
    /**
     * The contract version is read from the loaded native library so the bindings can be checked
     * against the layout they were generated for; a mismatch means every call below could use the
     * wrong ABI.
     */
    fun ffi_wallet_core_uniffi_contract_version(
    ): UInt
    /**
     * Each checksum function returns a 16-bit value describing one exported function's signature,
     * compared against the value these bindings expect before any call is made.
     */
    fun uniffi_wallet_core_checksum_func_add_account(
    ): UShort
    fun uniffi_wallet_core_checksum_func_argon2_benchmark(
    ): UShort
    fun uniffi_wallet_core_checksum_func_cancel_transfer_intent(
    ): UShort
    fun uniffi_wallet_core_checksum_func_change_pin(
    ): UShort
    fun uniffi_wallet_core_checksum_func_confirm_and_sign_transfer(
    ): UShort
    fun uniffi_wallet_core_checksum_func_create_transfer_intent(
    ): UShort
    fun uniffi_wallet_core_checksum_func_create_wallet(
    ): UShort
    fun uniffi_wallet_core_checksum_func_echo_probe(
    ): UShort
    fun uniffi_wallet_core_checksum_func_get_addresses(
    ): UShort
    fun uniffi_wallet_core_checksum_func_health_check(
    ): UShort
    fun uniffi_wallet_core_checksum_func_import_wallet(
    ): UShort
    fun uniffi_wallet_core_checksum_func_lock_all_sessions(
    ): UShort
    fun uniffi_wallet_core_checksum_func_lock_session(
    ): UShort
    fun uniffi_wallet_core_checksum_func_request_seed_reveal(
    ): UShort
    /**
     * The checksum set must list exactly the exported functions; adding or renaming a function
     * here without matching native symbols makes JNA fail when the symbol is looked up.
     */
    fun uniffi_wallet_core_checksum_func_sensitiveview_redeem_mnemonic(
    ): UShort
    fun uniffi_wallet_core_checksum_func_session_info(
    ): UShort
    fun uniffi_wallet_core_checksum_func_set_account_counts(
    ): UShort
    fun uniffi_wallet_core_checksum_func_sync_decrypt(
    ): UShort
    fun uniffi_wallet_core_checksum_func_sync_encrypt(
    ): UShort
    fun uniffi_wallet_core_checksum_func_sync_id(
    ): UShort
    fun uniffi_wallet_core_checksum_func_transfer_intent_view(
    ): UShort
    fun uniffi_wallet_core_checksum_func_unlock_wallet(
    ): UShort
    fun uniffi_wallet_core_checksum_func_validate_tron_address(
    ): UShort
    fun uniffi_wallet_core_checksum_func_verification_challenge(
    ): UShort
    fun uniffi_wallet_core_checksum_func_verification_submit(
    ): UShort
    fun uniffi_wallet_core_checksum_func_wallet_core_version(
    ): UShort
    
}
