package uniffi.wallet_core

import com.sun.jna.Callback

// Called from native code with the callback data and the poll result of a Rust future.
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * pollResult tells the waiting side whether the future is ready or should be polled again;
     * data is the callbackData given to poll.
     */
    fun callback(`data`: Long,`pollResult`: Byte,)
}
