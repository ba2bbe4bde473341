package com.velvilor.wallet

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.journeyapps.barcodescanner.ScanContract

/**
 * Holds the one pending scanQr promise until the capture screen's result arrives.
 */
object QrScanBridge {
    /** Request code of the capture screen's result. */
    const val REQUEST_CODE = 20898

    private var pending: Promise? = null

    /** Registers [promise]; a scan still pending is ended with null first. */
    @Synchronized
    fun start(promise: Promise) {
        pending?.resolve(null)
        pending = promise
    }

    /** Resolves the pending promise with the scanned text (null when cancelled); other request
     *  codes are ignored. */
    @Synchronized
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val promise = pending ?: return
        pending = null
        val text = runCatching { ScanContract().parseResult(resultCode, data).contents }.getOrNull()
        promise.resolve(text)
    }
}
