/*
 * Shared screen-driving helpers and Robolectric tests for the seed import and seed reveal screens.
 * The helpers take the activity the module just started, build it through Robolectric, walk its
 * view tree and tap buttons by their text, idling the main looper after each tap; typing is one
 * tap per character on the screen's own keys. The tests import a mnemonic by taps and check the
 * resulting address, show an import error, lock reveal out after five wrong PINs, and pass the
 * reveal's word challenge after one wrong try.
 */
package com.velvilor.wallet

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * First Ethereum address expected from the wallet imported with eleven abandon words and about;
 * TransferTest also sends to it.
 */
const val ABANDON_ETH = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"

// Screen driving shared with TransferTest: the screen the module asked to start, its views, taps by text.
fun <T : Activity> TestHost.screen(cls: Class<T>): ActivityController<T> {
    // Consumes the next started intent recorded on the host activity and fails unless it targets
    // cls; setup then takes the screen through create, start and resume.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(cls.name, intent.component!!.className)
    return Robolectric.buildActivity(cls, intent).setup()
}

fun Activity.views(): List<View> {
    val out = mutableListOf<View>()
    // Depth-first from the window's decor view, each parent before its children, so every view on
    // the screen is listed.
    fun walk(v: View) { out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
    return out
}

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * single fails when no button, or more than one, carries the text, so a label must be unique on
 * the screen.
 */
fun Activity.button(text: String) = views().filterIsInstance<Button>().single { it.text.toString() == text }

/**
 * Idling the main looper runs the work the click posted before the next step looks at the screen.
 */
fun Activity.click(text: String) { button(text).performClick(); ShadowLooper.idleMainLooper() }

/** Types [s] key by key on the screen's own keyboard or keypad. */
fun Activity.type(s: String) = s.forEach { click(it.toString()) }

/** The import and seed-reveal screens, driven by taps. */
@RunWith(RobolectricTestRunner::class)
class SensitiveScreensTest {
    private val host = TestHost()

    /**
     * Opens the import screen with PIN 1234 and enters the first eleven words, returning the
     * pending promise and the screen.
     */
    private fun openImport(): Pair<TestPromise, Activity> {
        val p = host.call { openImportScreen("Imported", "1234", 1.0, 1.0, it) }
        val screen = host.screen(ImportSeedActivity::class.java).get()
        // Each abandon is chosen from the suggestion after typing four letters; the tests supply
        // the twelfth word.
        repeat(11) { screen.type("aban"); screen.click("abandon") }
        return p to screen
    }

    @Test
    fun importTypedWithKeyboardAndSuggestionsResolvesTheKnownWallet() {
        val (p, screen) = openImport()
        screen.type("abo"); screen.click("about")
        assertFalse(p.settled)
        screen.click("นำเข้า")
        assertTrue(screen.isFinishing)
        val sid = (p.ok() as ReadableMap).getString("sessionId")!!
        val eth = host.call { addresses(sid, "ethereum", 1, it) }.ok() as List<*>
        assertEquals(ABANDON_ETH, (eth[0] as ReadableMap).getString("address"))
    }

    @Test
    fun importWithAWrongWordShowsTheErrorAndKeepsTheScreen() {
        val (p, screen) = openImport()
        screen.type("abot")
        screen.click("นำเข้า")
        assertTrue(screen.texts().contains("นำเข้าไม่สำเร็จ: InvalidMnemonic"))
        assertFalse(screen.isFinishing)
        assertFalse(p.settled)
    }

    /** Answers each challenge field, in order, by typing the word and taking its suggestion. */
    private fun Activity.answer(word: (Int) -> String) {
        views().filterIsInstance<EditText>().forEach { f ->
            val w = word(f.hint.toString().substringAfter(' ').toInt())
            type(w); click(w)
        }
        click("ยืนยัน")
    }

    @Test
    fun seedRevealWrongPinsLockItOut() {
        val sid = host.createWallet().getString("sessionId")!!
        // Five wrong PINs each fail with auth_failed; after that even the right PIN is refused
        // with invalid_input.
        repeat(5) { assertEquals("auth_failed", host.call { openSeedReveal(sid, "0000", it) }.code) }
        assertEquals("invalid_input", host.call { openSeedReveal(sid, "1234", it) }.code)
    }

    @Test
    fun seedRevealWrongAnswerGetsANewChallengeThenVerifies() {
        val sid = host.createWallet().getString("sessionId")!!
        val p = host.call { openSeedReveal(sid, "1234", it) }
        val screen = host.screen(SeedSensitiveViewActivity::class.java).get()
        screen.click("แสดง Seed Phrase")
        // Collects the shown words, from texts of the form number, dot, word, into a
        // number-to-word map.
        val words = screen.texts().mapNotNull { Regex("""(\d+)\. ([a-z]+)""").matchEntire(it) }
            .associate { it.groupValues[1].toInt() to it.groupValues[2] }
        assertEquals((1..12).toList(), words.keys.toList())
        screen.click("จดครบแล้ว → ยืนยัน")

        // Picks a word absent from this seed, so every field is answered wrongly.
        val wrong = listOf("zoo", "zone", "youth", "wrist").first { it !in words.values }
        screen.answer { wrong }
        assertTrue(screen.texts().contains("ไม่ถูกต้อง — ลองใหม่ (ขอชุดคำใหม่)"))
        assertFalse(p.settled)

        screen.answer { words.getValue(it) }
        assertEquals("verified", p.ok())
        assertTrue(screen.isFinishing)
    }
}
