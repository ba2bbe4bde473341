/*
 * Robolectric tests of the module's sendTransfer flow: a transfer map goes to the module, which
 * opens a confirmation screen, and typing the PIN then tapping confirm resolves the promise with a
 * signed transaction, while a wrong PIN, cancelling, leaving the screen or an unknown asset end
 * otherwise. Helpers build an ETH transfer with EIP-1559 fees and a USDT on TRON transfer with
 * reference block data, look up the wallet's own first address, and pair a sendTransfer call with
 * the screen it started.
 */
package com.velvilor.wallet

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** sendTransfer -> TransactionConfirmActivity -> signed transaction. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val host = TestHost()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh wallet with PIN 1234 whose
     * session id every request uses.
     */
    private val sid = host.createWallet().getString("sessionId")!!

    private fun map(vararg kv: Pair<String, Any>): WritableMap = Arguments.createMap().apply {
        // Strings, ints and booleans are put directly; anything else must be a ReadableMap and is
        // nested as a map.
        kv.forEach { (k, v) ->
            when (v) {
                is String -> putString(k, v)
                is Int -> putInt(k, v)
                is Boolean -> putBoolean(k, v)
                else -> putMap(k, v as ReadableMap)
            }
        }
    }

    /**
     * Gas, fees, nonce and chain id travel as decimal strings, not ints.
     */
    private fun ethTransfer(asset: String = "ETH_NATIVE") = map(
        "sessionId" to sid, "asset" to asset, "accountIndex" to 0, "to" to ABANDON_ETH, "amount" to "0.5",
        "evmFee" to map("eip1559" to true, "gasLimit" to "21000", "maxFeePerGas" to "30000000000",
            "maxPriorityFeePerGas" to "1000000000", "gasPrice" to "0", "nonce" to "7", "observedChainId" to "1"),
    )

    private fun usdtTronTransfer(): WritableMap {
        // Taken from the clock so the expiration is one minute ahead of the timestamp.
        val now = System.currentTimeMillis()
        return map(
            "sessionId" to sid, "asset" to "USDT_TRON", "accountIndex" to 0, "to" to ABANDON_TRX, "amount" to "5",
            "tronMeta" to map("refBlockBytesHex" to "ab12", "refBlockHashHex" to "0123456789abcdef",
                "expirationMs" to "${now + 60_000}", "timestampMs" to "$now", "feeLimitSun" to "15000000",
                "observedChainId" to "728126428"),
        )
    }

    private fun from(network: String) =
        ((host.call { addresses(sid, network, 1, it) }.ok() as List<*>)[0] as ReadableMap).getString("address")!!

    private fun send(params: ReadableMap) =
        host.call { sendTransfer(params, it) }.let { it to host.screen(TransactionConfirmActivity::class.java) }

    @Test
    fun reviewShowsTheTransferAndThePinSignsIt() {
        val cases = listOf(
            Triple(ethTransfer(), listOf("Ethereum", "ETH", from("ethereum"), ABANDON_ETH, "0.5 ETH", "0.00063 ETH", "0.50063"),
                Regex("0x02[0-9a-f]+")),
            Triple(usdtTronTransfer(), listOf("TRON", "USDT (TRC-20)", from("tron"), ABANDON_TRX, "5 USDT", "15 TRX", "5 USDT + 15 TRX"),
                Regex("0a[0-9a-f]+")),
        )
        for ((params, shown, raw) in cases) {
            val (p, screen) = send(params)
            // Only the last line of each text is compared, so a label on an earlier line does not
            // matter.
            val lines = screen.get().texts().map { it.lines().last() }
            shown.forEach { assertTrue("$it in $lines", it in lines) }
            assertFalse(p.settled)
            screen.get().type("1234")
            screen.get().click("ยืนยัน")
            val signed = p.ok() as ReadableMap
            // Any network other than tron counts as EVM, whose hex strings carry a 0x prefix.
            val evm = signed.getString("network") != "tron"
            val hex = if (evm) "0x" else ""
            assertEquals(if (evm) "ethereum" else "tron", signed.getString("network"))
            assertTrue(signed.getString("rawHex")!!.matches(raw))
            // A 32-byte txid is 64 hex digits and a 65-byte signature is 130, prefixed with 0x
            // only for EVM.
            assertTrue(signed.getString("txidHex")!!.matches(Regex("$hex[0-9a-f]{64}")))
            assertTrue(signed.getString("signatureHex")!!.matches(Regex("$hex[0-9a-f]{130}")))
            if (!evm) assertEquals(signed.getString("txidHex"), sha256OfRawData(signed.getString("rawHex")!!))
        }
    }

    /** TRON's txid is SHA-256 of raw_data, field 1 of the signed Transaction. */
    private fun sha256OfRawData(rawHex: String): String {
        // Hex string to bytes, two digits per byte.
        val b = rawHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Starting at index 1 skips the tag byte of field 1, where the varint length begins.
        var (len, shift, i) = Triple(0, 0, 1)
        // Reads a base-128 varint, seven bits per byte with the low group first, continuing while
        // the high bit is set; bytes 0x8a 0x01 give 10 + 1 × 128 = 138, and i then points at
        // raw_data.
        do { len = len or ((b[i].toInt() and 0x7f) shl shift); shift += 7 } while (b[i++].toInt() and 0x80 != 0)
        // Hashes exactly len bytes after the length and prints them as lowercase hex.
        return MessageDigest.getInstance("SHA-256").digest(b.copyOfRange(i, i + len)).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun wrongPinShowsTheErrorAndDisablesConfirm() {
        // USDT_ETH reuses the ETH fee map with another asset.
        val (p, screen) = send(ethTransfer("USDT_ETH"))
        screen.get().type("9999")
        screen.get().click("ยืนยัน")
        assertTrue("PIN ไม่ถูกต้อง — สร้างรายการใหม่อีกครั้ง" in screen.get().texts())
        // One wrong PIN disables confirm while the promise stays unsettled.
        assertFalse(screen.get().button("ยืนยัน").isEnabled)
        assertFalse(p.settled)
    }

    @Test
    fun cancelLeavingAndUnknownAssetReject() {
        val (cancelled, screen) = send(ethTransfer())
        screen.get().click("ยกเลิก")
        assertEquals("cancelled", cancelled.code)
        assertTrue(screen.get().isFinishing)

        val (left, screen2) = send(usdtTronTransfer())
        // Just pausing the screen, with no tap, also rejects with cancelled and finishes it.
        screen2.pause()
        assertEquals("cancelled", left.code)
        assertTrue(screen2.get().isFinishing)

        // An asset name outside the enum is rejected with wallet_error before any screen starts.
        val unknown = ethTransfer().apply { putString("asset", "DOGE") }
        assertEquals("wallet_error", host.call { sendTransfer(unknown, it) }.code)
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }
}

/**
 * TRON recipient used by usdtTronTransfer and expected on the review screen.
 */
const val ABANDON_TRX = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
