/*
 * Kotlin bindings to a native wallet_core library that is loaded through JNA and exposes wallet,
 * account, transfer, sync and verification operations as top-level functions. Every wrapper
 * follows one path. Its arguments are lowered by their FfiConverter, the matching symbol on
 * UniffiLib.INSTANCE is called with a fresh UniffiRustCallStatus, and uniffiCheckCallStatus
 * inspects that status. Only after that check passes is the return value lifted into a Kotlin
 * type. Wrappers marked @Throws route an error status to WalletException and the rest to a null
 * handler, while a panic or an unknown code becomes InternalException in both kinds. The
 * contract-version and checksum checks compare constants held here with values the loaded library
 * reports, and findLibraryName and loadIndirect choose and load that library.
 */
package uniffi.wallet_core

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Sends the session handle, network and pin to the native add_account symbol. The outer lift runs
 * only after uniffiRustCallWithError returns, so an error status throws WalletException before any
 * WalletSessionResult is built.
 */
@Throws(WalletException::class)
public fun addAccount(`sessionId`: ULong, `network`: NetworkId, `pin`: kotlin.String): WalletSessionResult {
    return FfiConverterTypeWalletSessionResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_add_account(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterTypeNetworkId.lower(`network`),
        FfiConverterString.lower(`pin`),
        _status
        )
    }
    )
    }
    /**
     * The three UInt values are passed through unchanged because no range check happens on the
     * Kotlin side. Any rejection has to come back as an error status, and it is thrown as
     * WalletException.
     */
    @Throws(WalletException::class)
    public fun argon2Benchmark(`mKib`: kotlin.UInt, `t`: kotlin.UInt, `p`: kotlin.UInt): BenchmarkResult {
    return FfiConverterTypeBenchmarkResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_argon2_benchmark(
        FfiConverterUInt.lower(`mKib`),
        FfiConverterUInt.lower(`t`),
        FfiConverterUInt.lower(`p`),
        _status
        )
    }
    )
    }
    public fun cancelTransferIntent(`intentId`: ULong) {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_cancel_transfer_intent(
        FfiConverterULong.lower(`intentId`),
        _status
        )
    }
    }
    /**
     * Both pins travel as strings next to the vault bytes. The only output is the returned
     * ByteArray, which is lifted after the status check.
     */
    @Throws(WalletException::class)
    public fun changePin(`vaultBytes`: kotlin.ByteArray, `oldPin`: kotlin.String, `newPin`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_change_pin(
        FfiConverterByteArray.lower(`vaultBytes`),
        FfiConverterString.lower(`oldPin`),
        FfiConverterString.lower(`newPin`),
        _status
        )
    }
    )
    }
    /**
     * Needs both a session handle and an intent id. The arguments are lowered in declaration
     * order, and that order must match the native symbol's parameters, which is what the checksum
     * for this function guards.
     */
    @Throws(WalletException::class)
    public fun confirmAndSignTransfer(`sessionId`: ULong, `intentId`: ULong, `pin`: kotlin.String): SignedTransferDto {
    return FfiConverterTypeSignedTransferDto.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_confirm_and_sign_transfer(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterULong.lower(`intentId`),
        FfiConverterString.lower(`pin`),
        _status
        )
    }
    )
    }
    /**
     * evmFee and tronMeta are nullable and go through the Optional converters, so either one may
     * be null. to and amount are sent as plain strings and are not parsed or checked here.
     */
    @Throws(WalletException::class)
    public fun createTransferIntent(`sessionId`: ULong, `asset`: AssetId, `accountIndex`: kotlin.UInt, `to`: kotlin.String, `amount`: kotlin.String, `evmFee`: EvmFeeDto?, `tronMeta`: TronMetaDto?): TransferIntentView {
    return FfiConverterTypeTransferIntentView.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_create_transfer_intent(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterTypeAssetId.lower(`asset`),
        FfiConverterUInt.lower(`accountIndex`),
        FfiConverterString.lower(`to`),
        FfiConverterString.lower(`amount`),
        FfiConverterOptionalTypeEvmFeeDto.lower(`evmFee`),
        FfiConverterOptionalTypeTronMetaDto.lower(`tronMeta`),
        _status
        )
    }
    )
    }
    /**
     * words is a UByte that is lowered as-is, with no validation of its value before the call.
     */
    @Throws(WalletException::class)
    public fun createWallet(`name`: kotlin.String, `pin`: kotlin.String, `words`: kotlin.UByte): WalletSessionResult {
    return FfiConverterTypeWalletSessionResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_create_wallet(
        FfiConverterString.lower(`name`),
        FfiConverterString.lower(`pin`),
        FfiConverterUByte.lower(`words`),
        _status
        )
    }
    )
    }
    /**
     * Round-trips a string through both String converters, lowering the input and lifting the
     * native result. It declares no WalletException.
     */
    public fun echoProbe(`input`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_echo_probe(
        FfiConverterString.lower(`input`),
        _status
        )
    }
    )
    }
    /**
     * count is a UInt. The list is built by the AccountAddress sequence converter, so its length
     * is whatever the native side writes, not necessarily count.
     */
    @Throws(WalletException::class)
    public fun getAddresses(`sessionId`: ULong, `network`: NetworkId, `count`: kotlin.UInt): List<AccountAddress> {
    return FfiConverterSequenceTypeAccountAddress.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_get_addresses(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterTypeNetworkId.lower(`network`),
        FfiConverterUInt.lower(`count`),
        _status
        )
    }
    )
    }
    /**
     * Passes no argument besides the status. A panic here still throws InternalException instead
     * of returning a HealthStatus.
     */
    public fun healthCheck(): HealthStatus {
    return FfiConverterTypeHealthStatus.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_health_check(
        
        _status
        )
    }
    )
    }
    /**
     * words is a single String here, whereas sensitiveviewRedeemMnemonic returns a List of
     * strings. evmAccounts and tronAccounts are UInts passed unchanged.
     */
    @Throws(WalletException::class)
    public fun importWallet(`words`: kotlin.String, `name`: kotlin.String, `pin`: kotlin.String, `evmAccounts`: kotlin.UInt, `tronAccounts`: kotlin.UInt): WalletSessionResult {
    return FfiConverterTypeWalletSessionResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_import_wallet(
        FfiConverterString.lower(`words`),
        FfiConverterString.lower(`name`),
        FfiConverterString.lower(`pin`),
        FfiConverterUInt.lower(`evmAccounts`),
        FfiConverterUInt.lower(`tronAccounts`),
        _status
        )
    }
    )
    }
    /**
     * Takes no session handle and returns nothing. Like lockSession, it can only fail through the
     * exceptions that uniffiCheckCallStatus raises.
     */
    public fun lockAllSessions() {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_lock_all_sessions(
        
        _status
        )
    }
    }
    /**
     * The session id is lowered as a ULong. No result is lifted, and WalletException is not
     * declared.
     */
    public fun lockSession(`sessionId`: ULong) {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_lock_session(
        FfiConverterULong.lower(`sessionId`),
        _status
        )
    }
    }
    /**
     * Returns a bare ULong instead of a structured type. That is the same type
     * sensitiveviewRedeemMnemonic takes as its token.
     */
    @Throws(WalletException::class)
    public fun requestSeedReveal(`sessionId`: ULong, `pin`: kotlin.String): ULong {
    return FfiConverterULong.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_request_seed_reveal(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterString.lower(`pin`),
        _status
        )
    }
    )
    }
    /**
     * The list is lifted by the String sequence converter, with one element for each string the
     * native side sends.
     */
    @Throws(WalletException::class)
    public fun sensitiveviewRedeemMnemonic(`token`: ULong): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_sensitiveview_redeem_mnemonic(
        FfiConverterULong.lower(`token`),
        _status
        )
    }
    )
    }
    /**
     * Session management
     */
    @Throws(WalletException::class)
    public fun sessionInfo(`sessionId`: ULong): WalletPublicInfo {
    // The session id is the only input. The Kotlin side holds no session registry, so whether the
    // id is usable is decided entirely in the native call.
    return FfiConverterTypeWalletPublicInfo.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_session_info(
        FfiConverterULong.lower(`sessionId`),
        _status
        )
    }
    )
    }
    /**
     * Both counts and the pin go in one call. The result is a WalletSessionResult, the same type
     * that addAccount, createWallet, importWallet and unlockWallet return.
     */
    @Throws(WalletException::class)
    public fun setAccountCounts(`sessionId`: ULong, `evmAccounts`: kotlin.UInt, `tronAccounts`: kotlin.UInt, `pin`: kotlin.String): WalletSessionResult {
    return FfiConverterTypeWalletSessionResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_set_account_counts(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterUInt.lower(`evmAccounts`),
        FfiConverterUInt.lower(`tronAccounts`),
        FfiConverterString.lower(`pin`),
        _status
        )
    }
    )
    }
    /**
     * Takes the session, kind and revision in the same order as syncEncrypt, with blob in place of
     * plaintext.
     */
    @Throws(WalletException::class)
    public fun syncDecrypt(`sessionId`: ULong, `kind`: kotlin.String, `revision`: ULong, `blob`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_sync_decrypt(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterString.lower(`kind`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`blob`),
        _status
        )
    }
    )
    }
    /**
     * Cloud-sync envelope encryption.
     */
    @Throws(WalletException::class)
    public fun syncEncrypt(`sessionId`: ULong, `kind`: kotlin.String, `revision`: ULong, `plaintext`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_sync_encrypt(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterString.lower(`kind`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`plaintext`),
        _status
        )
    }
    )
    }
    /**
     * Cloud-sync id of the session's wallet.
     */
    @Throws(WalletException::class)
    public fun syncId(`sessionId`: ULong): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_sync_id(
        FfiConverterULong.lower(`sessionId`),
        _status
        )
    }
    )
    }
    /**
     * Needs only an intent id. Unlike createTransferIntent, it takes no session handle.
     */
    @Throws(WalletException::class)
    public fun transferIntentView(`intentId`: ULong): TransferIntentView {
    return FfiConverterTypeTransferIntentView.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_transfer_intent_view(
        FfiConverterULong.lower(`intentId`),
        _status
        )
    }
    )
    }
    /**
     * walletId is sent together with the vault bytes and pin. The result comes back as a
     * WalletSessionResult only after the status check passes.
     */
    @Throws(WalletException::class)
    public fun unlockWallet(`vaultBytes`: kotlin.ByteArray, `pin`: kotlin.String, `walletId`: kotlin.String): WalletSessionResult {
    return FfiConverterTypeWalletSessionResult.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_unlock_wallet(
        FfiConverterByteArray.lower(`vaultBytes`),
        FfiConverterString.lower(`pin`),
        FfiConverterString.lower(`walletId`),
        _status
        )
    }
    )
    }
    public fun validateTronAddress(`address`: kotlin.String): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_validate_tron_address(
        FfiConverterString.lower(`address`),
        _status
        )
    }
    )
    }
    /**
     * Verification
     */
    @Throws(WalletException::class)
    public fun verificationChallenge(`sessionId`: ULong): VerificationChallenge {
    return FfiConverterTypeVerificationChallenge.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_verification_challenge(
        FfiConverterULong.lower(`sessionId`),
        _status
        )
    }
    )
    }
    /**
     * The answers are lowered as one sequence in list order. The Boolean result is lifted only on
     * success, and errors surface as WalletException.
     */
    @Throws(WalletException::class)
    public fun verificationSubmit(`sessionId`: ULong, `answers`: List<kotlin.String>): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCallWithError(WalletException) { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_verification_submit(
        FfiConverterULong.lower(`sessionId`),
        FfiConverterSequenceString.lower(`answers`),
        _status
        )
    }
    )
    }
    /**
     * Takes no arguments and returns a string lifted from the native result, with no
     * WalletException declared.
     */
    public fun walletCoreVersion(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_wallet_core_fn_func_wallet_core_version(
        
        _status
        )
    }
    )
    }
    
/**
 * The constant held in these bindings must equal the value the loaded library reports. Any
 * mismatch throws RuntimeException before the bindings are trusted to line up with the library's
 * calling contract.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindingsContractVersion = 29
    // Get the scaffolding contract version by calling the into the dylib
    val scaffoldingContractVersion = lib.ffi_wallet_core_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each native checksum is returned as a Short, so every constant is narrowed with toShort
    // before comparing. Values above 32767 wrap: 59598.toShort() is 59598 - 65536 = -5938, which
    // is what a matching library returns. A mismatch on any exported function throws
    // RuntimeException.
    if (lib.uniffi_wallet_core_checksum_func_add_account() != 59598.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_argon2_benchmark() != 21033.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_cancel_transfer_intent() != 54676.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_change_pin() != 9347.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_confirm_and_sign_transfer() != 57258.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_create_transfer_intent() != 30574.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_create_wallet() != 50359.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_echo_probe() != 64894.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_get_addresses() != 43590.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_health_check() != 30183.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_import_wallet() != 21888.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_lock_all_sessions() != 16583.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_lock_session() != 16171.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_request_seed_reveal() != 35884.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_sensitiveview_redeem_mnemonic() != 37336.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_session_info() != 49726.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_set_account_counts() != 42501.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_sync_decrypt() != 4580.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_sync_encrypt() != 8670.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_sync_id() != 47309.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_transfer_intent_view() != 5722.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_unlock_wallet() != 13697.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_validate_tron_address() != 39857.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_verification_challenge() != 59282.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_verification_submit() != 29570.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wallet_core_checksum_func_wallet_core_version() != 36152.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Reads UniffiLib.INSTANCE only for the effect of touching it and discards the value. Any
 * initialization that UniffiLib performs on first access therefore happens here.
 */
public fun uniffiEnsureInitialized() {
    UniffiLib.INSTANCE
}

/**
 * Runs [block] on the receiver and destroys it afterwards, ignoring any error from `destroy`.
 */
public inline fun <T: Disposable?, R> T.use(block: (T) -> R): R {
    // The finally block runs whether block returns or throws. Because errors from destroy are
    // swallowed, the caller always sees block's own result or exception.
    try {
        return block(this)
    } finally {
        try {
            // The safe call skips destroy when the receiver is null, which the nullable bound T:
            // Disposable? allows.
            this?.destroy()
        } catch (e: kotlin.Throwable) {
            // swallow
        }
    }
}

// Status codes written to a UniffiRustCallStatus
const val UNIFFI_CALL_SUCCESS: Byte = 0
/**
 * Status code for an expected, typed error. uniffiTraitInterfaceCallWithError writes it when the
 * exception matches E, and the error handler lifts it.
 */
const val UNIFFI_CALL_ERROR: Byte = 1
/**
 * Status code for any other failure. uniffiTraitInterfaceCall writes it together with the
 * exception's toString text.
 */
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A fresh status is created for every call, so no status state carries over from one native
    // call to the next.
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // The status is checked only after callback returns. On failure the value already computed is
    // dropped and never reaches the caller's lift.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check the call status and throw the matching exception if the call did not succeed
internal fun <E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // The branches are tested in order: success, typed error, panic, then anything else.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The error buffer is handed to the caller's handler, which turns it into the specific
        // exception type E.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer carries the panic message as a string, which becomes the message
            // of the InternalException.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            // An empty buffer means the panic message could not be built, so a fixed message is
            // used. For example, a panic status with len 0 ends up here.
            throw InternalException("Rust panic")
        }
    } else {
        // Any other code is reported by its number. A status code of 3, for example, gives
        // "Unknown rust call status: 3".
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Calls a rust function that is not expected to return an error.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Uses the same path as the error variant with UniffiNullRustCallStatusErrorHandler, so an
    // error code on a function without a declared error still goes through a handler.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin-side implementation for a native caller and writes any failure into callStatus
 * instead of letting it escape. Only kotlin.Exception is caught, so Errors propagate.
 */
fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only when makeCall succeeds. An exception thrown from writeReturn
        // itself is caught by the same handler.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * E is reified so that the is-check below can run at runtime, which separates declared errors from
 * unexpected ones.
 */
inline fun <T, reified E: kotlin.Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // Only exceptions of type E are lowered with lowerError and marked UNIFFI_CALL_ERROR.
        // Every other Exception falls through to UNIFFI_CALL_UNEXPECTED_ERROR with its toString
        // text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// The library name can be overridden with a system property
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property key includes componentName. For example, "wallet_core" reads
    // uniffi.component.wallet_core.libraryOverride, and a set value is returned unchanged.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override the name is fixed, whatever componentName was passed.
    return "wallet_core"
}

/**
 * Lib is reified so that its Class can be handed to JNA without a separate class argument.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // JNA maps the bare library name to the platform's file naming and binds the Lib interface's
    // methods to the library's exported symbols. It throws if the library cannot be found.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}
