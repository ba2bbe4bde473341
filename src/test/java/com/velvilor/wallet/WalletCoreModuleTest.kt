/*
 * Tests the wallet module end to end under Robolectric by calling its bridge methods through a
 * TestHost and checking each result or rejection code. The tests cover version and health info,
 * wallet creation and listing, PIN unlock with lockout, PIN change, account counts, locking,
 * deletion, sync envelopes, the Argon benchmark and biometric unlock. Each test creates its own
 * wallets, and the assertions expect a wallet made by createWallet without a pin to open with
 * "1234". The biometric and device-credential tests are driven from the outside: a pending promise
 * settles only after the test makes the shadow prompt succeed and idles the main looper.
 */
package com.velvilor.wallet

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** Core info, wallets, unlock, PIN, lock, addresses, accounts, benchmark, delete, biometric unlock and sync
 *  through the module. */
@RunWith(RobolectricTestRunner::class)
class WalletCoreModuleTest {
    /**
     * JUnit builds a new instance of the class for each test method, so each test starts with its
     * own host.
     */
    private val host = TestHost()

    private fun unlocked(id: String, pin: String) = host.call { unlock(id, pin, it) }
    /**
     * Keeps the order listWallets returns, so tests can check creation order as well as which
     * wallets were removed.
     */
    private fun wallets() = (host.call { listWallets(it) }.ok() as List<*>).map { (it as ReadableMap).getString("walletId") }
    /**
     * Always asks for two addresses, so both lists from the same session can be compared element
     * by element.
     */
    private fun addrs(sid: String, net: String) =
        (host.call { addresses(sid, net, 2, it) }.ok() as List<*>).map { (it as ReadableMap).getString("address")!! }

    @Test
    fun versionHealthAndEcho() {
        // Reads the crate version from Cargo.toml relative to the working directory; (?m) lets ^
        // match at every line start, and find takes the first line that begins with version = "…".
        val crate = Regex("""(?m)^version = "(.+)"""").find(File("wallet_core/Cargo.toml").readText())!!.groupValues[1]
        assertEquals(crate, host.call { version(it) }.ok())
        val h = host.call { health(it) }.ok() as Map<*, *>
        assertEquals(crate, h["coreVersion"])
        assertEquals(1, h["apiLevel"])
        assertEquals(listOf("ethereum", "bsc", "tron"), h["supportedNetworks"])
        // The check mark is there so a non-ASCII character has to survive the round trip
        // unchanged.
        assertEquals("ping ✓", host.call { echo("ping ✓", it) }.ok())
    }

    @Test
    fun createListUnlockAndAddresses() {
        val id = host.createWallet(name = "Main").getString("walletId")!!
        assertEquals(listOf(mapOf("walletId" to id, "name" to "Main")), host.call { listWallets(it) }.ok())
        val sid = unlocked(id, "1234").map().getString("sessionId")!!
        val eth = addrs(sid, "ethereum")
        // Ethereum and BSC are expected to give identical addresses for the same session, while
        // the two indexes must differ.
        assertEquals(eth, addrs(sid, "bsc"))
        assertEquals(2, eth.toSet().size)
        assertTrue(eth.all { it.matches(Regex("0x[0-9a-fA-F]{40}")) })
        // A Tron address is expected to start with T and be 34 characters long.
        assertTrue(addrs(sid, "tron").all { it.startsWith("T") && it.length == 34 })
    }

    @Test
    fun fiveWrongPinsLockUnlockOut() {
        val id = host.createWallet().getString("walletId")!!
        // Five wrong PINs in a row are enough to trigger the lockout tested below.
        repeat(5) { assertEquals("auth_failed", unlocked(id, "0000").code) }
        // Locked out even with the right PIN, told how long to wait.
        val locked = unlocked(id, "1234")
        assertEquals("invalid_input", locked.code)
        // The rejection message carries the wait as retry_in_ms followed by a whole number of
        // milliseconds.
        assertTrue(locked.message!!, locked.message!!.matches(Regex("retry_in_ms:\\d+")))
        // Another wallet's unlock and forget leave this wallet's lockout in place.
        val other = host.createWallet(pin = "9999", name = "Other").getString("walletId")!!
        assertEquals(other, unlocked(other, "9999").map().getString("walletId"))
        assertEquals(true, host.call { forgetWallet(other, it) }.ok())
        assertEquals("invalid_input", unlocked(id, "1234").code)
    }

    @Test
    fun changePinNeedsTheOldPinAndReplacesIt() {
        val id = host.createWallet().getString("walletId")!!
        assertEquals("auth_failed", host.call { changePin(id, "0000", "5678", it) }.code)
        assertEquals(true, host.call { changePin(id, "1234", "5678", it) }.ok())
        assertEquals("auth_failed", unlocked(id, "1234").code)
        assertEquals(id, unlocked(id, "5678").map().getString("walletId"))
    }

    @Test
    fun addAccountAndSetAccountCountsPersist() {
        val s = host.createWallet()
        val (sid, id) = s.getString("sessionId")!! to s.getString("walletId")!!
        val counts = { m: ReadableMap -> m.getInt("evmAccounts") to m.getInt("tronAccounts") }
        assertEquals(1 to 1, counts(s))
        // Adding a BSC account raises the EVM count from 1 to 2 and leaves the Tron count at 1;
        // the unlock on the next line shows the new count was stored.
        assertEquals(2 to 1, counts(host.call { addAccount(sid, "bsc", "1234", it) }.map()))
        assertEquals(2 to 1, counts(unlocked(id, "1234").map()))
        assertEquals(3 to 4, counts(host.call { setAccountCounts(sid, 3.0, 4.0, "1234", it) }.map()))
        assertEquals(3 to 4, counts(unlocked(id, "1234").map()))
        // An EVM count of zero is rejected as invalid input.
        assertEquals("invalid_input", host.call { setAccountCounts(sid, 0.0, 1.0, "1234", it) }.code)
        assertEquals("auth_failed", host.call { addAccount(sid, "tron", "0000", it) }.code)
        repeat(4) { assertEquals("auth_failed", host.call { setAccountCounts(sid, 1.0, 1.0, "0000", it) }.code) }
        // This call uses the right PIN but is still refused: the one wrong PIN in addAccount plus
        // the four in setAccountCounts make five failures, so the lockout counts wrong PINs across
        // both methods.
        assertEquals("invalid_input", host.call { addAccount(sid, "tron", "1234", it) }.code)
    }

    @Test
    fun lockAllEndsOpenSessions() {
        val sid = host.createWallet().getString("sessionId")!!
        assertEquals(2, addrs(sid, "tron").size)
        host.call { lockAll(it) }.ok()
        // After lockAll the session id is no longer known, even for a one-address request.
        assertEquals("session_not_found", host.call { addresses(sid, "tron", 1, it) }.code)
    }

    @Test
    fun deleteNeedsThePinAndForgetRemovesOne() {
        val a = host.createWallet().getString("walletId")!!
        val b = host.createWallet(name = "Second").getString("walletId")!!
        assertEquals("auth_failed", host.call { deleteWallet(a, "0000", it) }.code)
        // A wrong PIN leaves both wallets in place, still listed in creation order.
        assertEquals(listOf(a, b), wallets())
        assertEquals(true, host.call { deleteWallet(a, "1234", it) }.ok())
        assertEquals(listOf(b), wallets())
        // Unlike deleteWallet, forgetWallet takes no PIN.
        assertEquals(true, host.call { forgetWallet(b, it) }.ok())
        assertEquals(emptyList<String>(), wallets())
    }

    @Test
    fun syncEnvelopeRoundTripIsBoundToItsRevision() {
        val sid = host.createWallet().getString("sessionId")!!
        // The sync id is expected to be 32 lowercase hex characters.
        assertTrue((host.call { syncId(sid, it) }.ok() as String).matches(Regex("[0-9a-f]{32}")))
        // The plaintext crosses the bridge as Base64 without line breaks.
        val plain = Base64.encodeToString("""{"contacts":[]}""".toByteArray(), Base64.NO_WRAP)
        val blob = host.call { syncEncrypt(sid, "contacts", 3.0, plain, it) }.ok() as String
        assertEquals(plain, host.call { syncDecrypt(sid, "contacts", 3.0, blob, it) }.ok())
        // A blob sealed for revision 3 must not open as revision 4, so the revision is bound into
        // the envelope.
        assertEquals("sync_error", host.call { syncDecrypt(sid, "contacts", 4.0, blob, it) }.code)
    }

    @Test
    fun argonBenchmarkEchoesParamsAndRejectsBadOnes() {
        val r = host.call { argonBenchmark(1024, 1, 1, it) }.ok() as Map<*, *>
        // The parameters come back as integers, while elapsedMs comes back as a Double.
        assertEquals(listOf(1024, 1, 1), listOf(r["mKib"], r["t"], r["p"]))
        assertTrue(r["elapsedMs"] as Double >= 0.0)
        // A time cost of zero is rejected.
        assertEquals("invalid_input", host.call { argonBenchmark(1024, 0, 1, it) }.code)
    }

    @Test
    fun biometricEnableThenUnlockThroughThePrompt() {
        val id = host.createWallet().getString("walletId")!!
        val status = { host.call { biometricStatus(id, it) }.ok() }
        val fw = host.app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        for (can in listOf(false, true)) {
            // Only the shadow's canAuthenticate changes between the two passes, so "available"
            // follows it while "enabled" stays false.
            Shadow.extract<ShadowBiometricManager>(fw).setCanAuthenticate(can)
            assertEquals(mapOf("available" to can, "enabled" to false), status())
        }

        val labels = Arguments.createMap().apply { putString("title", "Unlock") }
        // Unlocking before biometrics are enabled fails, and a wrong PIN stops enabling before any
        // prompt is shown.
        assertEquals("biometric_failed", host.call { biometricUnlock(id, labels, it) }.code)
        assertEquals("auth_failed", host.call { biometricEnable(id, "0000", labels, it) }.code)
        // The helper checks that the call is still waiting on the prompt, makes the current prompt
        // succeed, and idles the main looper so the result is delivered before it is read.
        val prompted = { p: TestPromise ->
            assertFalse(p.settled)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ShadowLooper.idleMainLooper()
            p.ok()
        }
        assertEquals(true, prompted(host.call { biometricEnable(id, "1234", labels, it) }))
        assertEquals(mapOf("available" to true, "enabled" to true), status())
        val session = prompted(host.call { biometricUnlock(id, labels, it) }) as ReadableMap
        assertEquals(id, session.getString("walletId"))
        // Disabling needs neither a PIN nor a prompt.
        assertEquals(true, host.call { biometricDisable(id, it) }.ok())
        assertEquals(mapOf("available" to true, "enabled" to false), status())
    }

    @Test
    fun unlockRetriesOnceTheDeviceCredentialUnblocksTheDeviceKey() {
        val id = host.createWallet().getString("walletId")!!
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // single() expects the new wallet's key to be the only alias in the store.
        val alias = keys.aliases().toList().single()
        val deviceKey = keys.getKey(alias, null)
        // Five bytes is not a valid AES key length.
        keys.setKeyEntry(alias, SecretKeySpec(ByteArray(5), "AES"), null, null) // a key the cipher refuses
        host.module.setDeviceAuthPromptCopy("ปลดล็อกกระเป๋า", "ยืนยันตัวตน")

        val p = host.call { unlock(id, "1234", it) }
        // With the stored key refused, unlock does not settle; it waits on the device-credential
        // prompt instead.
        assertFalse(p.settled)
        assertEquals("ปลดล็อกกระเป๋า", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        // The real key is put back before the prompt succeeds, so the retry that follows can open
        // the wallet.
        keys.setKeyEntry(alias, deviceKey, null, null)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(id, (p.ok() as ReadableMap).getString("walletId"))
    }
}
