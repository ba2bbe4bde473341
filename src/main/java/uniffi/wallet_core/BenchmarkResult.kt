package uniffi.wallet_core

/**
 * Argon2id parameters that were run and the time they took.
 */
data class BenchmarkResult (
    var mKib: kotlin.UInt,
    var t: kotlin.UInt,
    var p: kotlin.UInt,
    var elapsedMs: kotlin.ULong
) {
    /**
     * Empty companion object, there so companion extensions can attach to BenchmarkResult.
     */
    companion object
}
