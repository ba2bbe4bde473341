/*
 * Robolectric tests of the module's scanQr across three outcomes: a granted camera permission
 * starts the capture activity for a result and resolves with the scanned text, a cancelled capture
 * resolves null, and a denied permission rejects without starting anything. Each test plays the
 * system's part by answering the activity result or the permission request on the shadow activity.
 */
package com.velvilor.wallet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** scanQr through the capture screen and QrScanBridge. */
@RunWith(RobolectricTestRunner::class)
class ScanQrTest {
    private val host = TestHost()

    @Test
    fun grantedCameraOpensTheCaptureScreenAndResolvesTheScan() {
        // Granting up front lets scanQr skip the runtime permission request and start the capture
        // screen directly.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        val p = host.call { scanQr("สแกน QR", it) }
        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(QrCaptureActivity::class.java.name, started.intent.component?.className)
        assertEquals(QrScanBridge.REQUEST_CODE, started.requestCode)
        // Nothing settles until the capture screen's result comes back.
        assertFalse(p.settled)
        // The capture screen opens from that intent (Robolectric has no camera: logged, not thrown).
        Robolectric.buildActivity(QrCaptureActivity::class.java, started.intent).setup().pause().stop().destroy()

        // The capture screen answers as zxing does: RESULT_OK with the text in SCAN_RESULT.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "0x52908400098527886E0F7030069857D2E4169EE7"))
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", p.ok())
    }

    @Test
    fun cancelledScanResolvesNull() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        val p = host.call { scanQr("สแกน QR", it) }
        val started = shadowOf(host.activity).nextStartedActivityForResult
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Cancelling is not an error: the promise settles with a null value.
        assertTrue(p.settled)
        assertNull(p.ok())
    }

    @Test
    fun refusedCameraRejectsCameraDenied() {
        // No permission was granted here, so the call asks for CAMERA instead of starting the
        // screen.
        val p = host.call { scanQr("สแกน QR", it) }
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("camera_denied", p.code)
        // Drains every started activity to show the capture screen was never launched.
        val started = generateSequence { shadowOf(host.activity).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == QrCaptureActivity::class.java.name })
    }
}
