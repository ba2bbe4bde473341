package uniffi.wallet_core

/**
 * Error raised for internal failures of the wallet core bridge.
 */
class InternalException(message: String) : kotlin.Exception(message)
