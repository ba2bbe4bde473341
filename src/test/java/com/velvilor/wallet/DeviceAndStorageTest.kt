/*
 * Robolectric tests for the module's device capability report, its namespaced metadata store and
 * its clipboard copy, each calling one method through TestHost and checking how the promise
 * settled. The metadata test also reads the stored file to show the JSON is not kept as written,
 * then checks deletion and the refusal of bad namespace names.
 */
package com.velvilor.wallet

import android.content.ClipboardManager
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** getCapabilities, copyToClipboard, the metadata store. */
@RunWith(RobolectricTestRunner::class)
class DeviceAndStorageTest {
    private val host = TestHost()

    @Test
    fun getCapabilitiesReportsTheDevice() {
        host.call { metaPut("settings", "{}", it) }.ok() // makes the device key
        val caps = host.call { getCapabilities(it) }.map()
        // Robolectric's device: no StrongBox, no secure lock screen.
        assertFalse(caps.getBoolean("strongBox"))
        assertFalse(caps.getBoolean("secureLockScreen"))
        assertEquals("READY", caps.getString("deviceKeyState"))
    }

    @Test
    fun metadataRoundTripAndBadNamespace() {
        val json = """{"labels":{"0xabc":"savings"}}"""
        assertEquals(true, host.call { metaPut("address_book", json, it) }.ok())
        assertEquals(json, host.call { metaGet("address_book", it) }.ok())
        // Sealed with the device key: the file never holds the JSON as written.
        val sealed = File(host.app.filesDir, "meta/address_book.enc").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(sealed.contains("savings"))
        assertEquals(true, host.call { metaDelete("address_book", it) }.ok())
        // After deletion the get still settles, with a null value rather than a rejection.
        val gone = host.call { metaGet("address_book", it) }
        assertTrue(gone.settled)
        assertNull(gone.value)

        // A path-like name, a name with an uppercase letter and an empty name are each rejected
        // with meta_error.
        for (bad in listOf("../wallets/x", "Address", "")) {
            assertEquals("meta_error", host.call { metaPut(bad, "{}", it) }.code)
        }
    }

    @Test
    fun copyToClipboardSetsThePrimaryClip() {
        // The promise resolves true, and the clipboard's first item then holds exactly the text
        // passed.
        assertEquals(true, host.call { copyToClipboard("0x52908400098527886E0F7030069857D2E4169EE7", it) }.ok())
        val cm = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
