/*
 * Mutable data class holding a list of unsigned positions.
 */
package uniffi.wallet_core

@SuppressWarnings("NewApi") data class VerificationChallenge (
    var `positions`: List<UInt>
)
