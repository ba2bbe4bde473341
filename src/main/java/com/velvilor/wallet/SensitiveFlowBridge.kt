/*
 * Keeps one pending request and one listener for each of three flows (seed reveal, wallet import,
 * transfer confirmation) in process-wide state, with every access locked on the object. For each
 * flow, a caller registers with a start call, the Activity consumes the request once with a take
 * call, and a finish call clears the state and notifies the listener at most once. Starting a flow
 * while one is still pending first finishes the old one as "cancelled". Listener callbacks run
 * while the lock is held.
 */
package com.velvilor.wallet

import uniffi.wallet_core.SignedTransferDto
import uniffi.wallet_core.WalletSessionResult

/**
 * Hands single-use requests to the sensitive Activities and reports their
 * outcome back to the registered listener.
 */
object SensitiveFlowBridge {
    /** One active seed reveal: the Activity takes the single-use token, then
     * the terminal outcome is reported to the listener and the state is cleared. */
    interface RevealListener {
        fun onRevealFinished(status: String)
    }

    /** One active import at a time; the listener reference is cleared once it
     * has been called. */
    interface ImportListener {
        fun onImportFinished(result: WalletSessionResult?, error: String?)
    }

    interface ConfirmListener {
        fun onConfirmFinished(signed: SignedTransferDto?, error: String?)
    }

    data class ImportRequest(
        val name: String,
        val pin: String,
        val evmAccounts: UInt,
        val tronAccounts: UInt,
    )

    data class ConfirmRequest(
        val sessionId: ULong,
        val intentId: ULong,
    )

    private var revealToken: ULong? = null
    private var sessionId: ULong? = null
    private var revealListener: RevealListener? = null
    private var importRequest: ImportRequest? = null
    private var importListener: ImportListener? = null
    private var confirmRequest: ConfirmRequest? = null
    private var confirmIntentId: ULong? = null
    private var confirmListener: ConfirmListener? = null

    @Synchronized
    fun startReveal(token: ULong, session: ULong, listener: RevealListener) {
        // Replacing an active reveal reports "cancelled" to the old listener before the new token
        // and session overwrite its state.
        if (revealListener != null) finishReveal("cancelled")
        revealToken = token
        sessionId = session
        revealListener = listener
    }

    /**
     * Returns the token and nulls it in one locked step, so any later take, such as from a
     * recreated Activity, gets null.
     */
    @Synchronized
    fun takeRevealToken(): ULong? =
        revealToken.also { revealToken = null }

    /**
     * Unlike the token, the session id stays readable after the take, until finishReveal clears
     * it.
     */
    @Synchronized
    fun currentSessionId(): ULong? = sessionId

    @Synchronized
    fun finishReveal(status: String) {
        // The listener is detached before the callback, so any later finishReveal does nothing.
        // For example, onDestroy's "cancelled" after a "verified" result is never delivered.
        val listener = revealListener
        revealListener = null
        revealToken = null
        sessionId = null
        listener?.onRevealFinished(status)
    }

    @Synchronized
    fun startImport(
        name: String,
        pin: String,
        evmAccounts: UInt,
        tronAccounts: UInt,
        listener: ImportListener,
    ) {
        if (importListener != null) finishImport(null, "cancelled")
        importRequest = ImportRequest(name, pin, evmAccounts, tronAccounts)
        importListener = listener
    }

    @Synchronized
    fun takeImportRequest(): ImportRequest? =
        importRequest.also { importRequest = null }

    @Synchronized
    fun finishImport(result: WalletSessionResult?, error: String?) {
        val listener = importListener
        importListener = null
        importRequest = null
        listener?.onImportFinished(result, error)
    }

    @Synchronized
    fun startConfirm(
        sessionId: ULong,
        intentId: ULong,
        listener: ConfirmListener,
    ) {
        if (confirmListener != null) finishConfirm(null, "cancelled")
        confirmRequest = ConfirmRequest(sessionId, intentId)
        // Stored apart from confirmRequest, so currentConfirmIntent still answers after
        // takeConfirmRequest has consumed the request.
        confirmIntentId = intentId
        confirmListener = listener
    }

    @Synchronized
    fun takeConfirmRequest(): ConfirmRequest? =
        confirmRequest.also { confirmRequest = null }

    @Synchronized
    fun currentConfirmIntent(): ULong? = confirmIntentId

    @Synchronized
    fun finishConfirm(signed: SignedTransferDto?, error: String?) {
        val listener = confirmListener
        confirmListener = null
        confirmRequest = null
        confirmIntentId = null
        listener?.onConfirmFinished(signed, error)
    }
}
