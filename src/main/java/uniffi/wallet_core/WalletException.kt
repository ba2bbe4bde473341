/*
 * Sealed wallet error hierarchy. Four subclasses carry no fields and report an empty message.
 * Three carry a reason string reported as reason=<reason>.
 */
package uniffi.wallet_core

/*
 * Error set for the wallet core crate.
 */
@Suppress("UNCHECKED_CAST")
sealed class WalletException: kotlin.Exception() {
    class AuthFailed(
    ) : WalletException() {
        override val message
            get() = ""
    }
    class SessionNotFound(
    ) : WalletException() {
        override val message
            get() = ""
    }
    class VaultCorrupted(
    ) : WalletException() {
        override val message
            get() = ""
    }
    class InvalidMnemonic(
        val `reason`: kotlin.String
    ) : WalletException() {
        /**
         * For example, InvalidMnemonic("x") reports the message reason=x, and InvalidInput and
         * Internal format their reason the same way.
         */
        override val message
            get() = "reason=${ `reason` }"
    }
    class TokenInvalid(
    ) : WalletException() {
        override val message
            get() = ""
    }
    class InvalidInput(
        val `reason`: kotlin.String
    ) : WalletException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    class Internal(
        val `reason`: kotlin.String
    ) : WalletException() {
        override val message
            get() = "reason=${ `reason` }"
    }

    /**
     * Because the handler is the companion object, WalletException itself can be passed wherever a
     * UniffiRustCallStatusErrorHandler<WalletException> is expected, and lift builds the instance
     * through FfiConverterTypeWalletError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<WalletException> {
        override fun lift(error_buf: RustBuffer.ByValue): WalletException = FfiConverterTypeWalletError.lift(error_buf)
    }


}
