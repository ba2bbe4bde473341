/*
 * Robolectric tests, run with native graphics so bitmaps really decode, for the module's QR image
 * methods: a base64 PNG of a requested size, a receive QR with a caption, and two images saved to
 * the shared pictures collection. Every check decodes the output as a PNG and measures it; the
 * saved cases also capture the bytes written through the content resolver and inspect the insert
 * it recorded.
 */
package com.velvilor.wallet

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** qrPngBase64, receiveQrPng, saveReceiveQr, saveTransferSlip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrImagesTest {
    private val host = TestHost()
    private val address = "0x52908400098527886E0F7030069857D2E4169EE7"

    private fun png(bytes: ByteArray): Bitmap {
        // The first four bytes must be the PNG signature read as Latin-1, so output that is not a
        // PNG fails here before decoding.
        assertEquals("\u0089PNG", String(bytes, 0, 4, Charsets.ISO_8859_1))
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw AssertionError("PNG does not decode")
    }

    /**
     * Decodes the promise's base64 string with NO_WRAP, then applies the PNG check.
     */
    private fun pngBase64(value: Any?) = png(Base64.decode(value as String, Base64.NO_WRAP))

    @Test
    fun qrPngBase64IsAPngOfTheClampedSize() {
        // Requested size to expected pixels: 300 stays 300, 2000 is cut to 1024 and 10 is raised
        // to 64, so the side is held between 64 and 1024.
        for ((asked, px) in listOf(300.0 to 300, 2000.0 to 1024, 10.0 to 64)) {
            val bmp = pngBase64(host.call { qrPngBase64(address, asked, it) }.ok())
            assertEquals(px, bmp.width)
            assertEquals(px, bmp.height)
        }
    }

    @Test
    fun receiveQrPngIsAQrWithItsCaption() {
        // The 2000 request is clamped to a width of 1024, as for the plain QR.
        val bmp = pngBase64(host.call { receiveQrPng(address, 2000.0, "USDT", "BSC", it) }.ok())
        assertEquals(1024, bmp.width)
        assertTrue("caption under the QR", bmp.height > 1024)
    }

    /** Saves through MediaStore as the app does. Robolectric's resolver (no media provider) records
     *  the entry and numbers inserts from 1; the bytes written to that entry are captured. */
    private fun saved(save: (Promise) -> Unit): Pair<Bitmap, ContentValues> {
        val resolver = shadowOf(host.app.contentResolver)
        // The stream has to be registered before the save runs, because the module writes the
        // entry's bytes during the call.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(uri, out)
        val p = host.call { save(it) }
        // The promise resolves to the string form of the new entry's URI.
        assertEquals(uri.toString(), p.ok())
        @Suppress("DEPRECATION") // still the way to read what the resolver recorded
        val entry = resolver.insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.uri)
        return png(out.toByteArray()) to entry.contentValues
    }

    @Test
    fun saveReceiveQrWritesACardToPictures() {
        val (bmp, values) = saved {
            host.module.saveReceiveQr(address, "USDT", "BSC (BEP20)", "รับ USDT", "ส่งเฉพาะ USDT บน BNB Smart Chain", "Velvilor", it)
        }
        // The display name ends with the asset and the network lowercased with spaces and brackets
        // dropped, here usdt and bscbep20.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("-usdt-bscbep20.png"))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The saved card is taller than it is wide.
        assertTrue(bmp.width > 0 && bmp.height > bmp.width)
    }

    @Test
    fun saveTransferSlipWritesASlipToPictures() {
        val labels = Arguments.createArray().apply { pushString("ถึง"); pushString("ค่าธรรมเนียม") }
        val values = Arguments.createArray().apply { pushString(address); pushString("0.00042 ETH") }
        val (bmp, entry) = saved {
            host.module.saveTransferSlip("ETH", "Ethereum", "สำเร็จ", true, "0.5", labels, values,
                "Velvilor", "https://etherscan.io/tx/0x01", "ดูบน Etherscan", it)
        }
        assertTrue(entry.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("-slip.png"))
        // The slip width is checked against 720 exactly rather than a clamped request.
        assertEquals(720, bmp.width)
    }
}
