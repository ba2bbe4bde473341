/*
 * Reuses the barcode scanner library's capture screen unchanged under this app's class.
 */
package com.velvilor.wallet

import com.journeyapps.barcodescanner.CaptureActivity

class QrCaptureActivity : CaptureActivity()
