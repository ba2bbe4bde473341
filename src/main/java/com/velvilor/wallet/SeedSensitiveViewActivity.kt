package com.velvilor.wallet

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import uniffi.wallet_core.WalletException
import uniffi.wallet_core.sensitiveviewRedeemMnemonic
import uniffi.wallet_core.verificationChallenge
import uniffi.wallet_core.verificationSubmit

/**
 * Native seed-phrase reveal screen. Lifecycle:
 *  - the single-use reveal token is taken in `onCreate`; without one → report
 *    `"cancelled"` and finish,
 *  - words live only in memory, only while `revealed`; the word grid is hidden
 *    from the accessibility tree,
 *  - **background = cancel**: in `onPause` a revealed screen wipes the words,
 *    reports `"cancelled"` and finishes,
 *  - a passed verification reports `"verified"`; `onDestroy` reports `"cancelled"`.
 * Token and wordlist failures end the flow the same way.
 */
class SeedSensitiveViewActivity : SensitiveViewActivity() {
    private var revealed = false
    private var words: List<String> = emptyList()
    private var wordlist: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token is consumed here, so a recreated Activity gets null and reports "cancelled"
        // instead of redeeming twice.
        val token = SensitiveFlowBridge.takeRevealToken()
        val session = SensitiveFlowBridge.currentSessionId()
        // No token: there is no active reveal, so never show the screen.
        if (token == null || session == null) {
            SensitiveFlowBridge.finishReveal("cancelled")
            finish()
            return
        }
        // Report a missing wordlist instead of opening the reveal.
        wordlist = loadWordlist() ?: run {
            SensitiveFlowBridge.finishReveal("wordlist_unavailable")
            finish()
            return
        }
        renderRevealGate(token, session)
    }

    private fun renderRevealGate(token: ULong, session: ULong) {
        val col = column()
        col.addView(title("Seed Phrase"))
        col.addView(label("คำ 12 คำต่อไปนี้คือกุญแจกระเป๋าของคุณ ห้ามถ่ายรูป ห้ามแชร์ จดลงกระดาษและเก็บในที่ปลอดภัยเท่านั้น"))
        col.addView(Button(this).apply {
            text = "แสดง Seed Phrase"
            setOnClickListener {
                val redeemed = try {
                    sensitiveviewRedeemMnemonic(token)
                } catch (e: WalletException) {
                    // Same public result as cancel: never reveal error detail.
                    SensitiveFlowBridge.finishReveal("cancelled")
                    finish()
                    return@setOnClickListener
                }
                // The words are stored before the flag is set, so onPause only treats the screen
                // as revealed once there is something to wipe.
                words = redeemed
                revealed = true
                renderWords(session)
            }
        })
        col.addView(cancelButton())
        setContentView(wrap(col))
    }

    private fun renderWords(session: ULong) {
        val col = column()
        col.addView(title("Seed Phrase"))
        val grid = GridLayout(this).apply { columnCount = 2 }
        hideFromAccessibility(grid)
        words.forEachIndexed { i, w ->
            grid.addView(TextView(this).apply {
                text = "${i + 1}. $w"
                textSize = 18f
                typeface = Typeface.MONOSPACE
                setPadding(24, 12, 24, 12)
                // Selection off removes the copy handles and long-press menu on each word.
                setTextIsSelectable(false) // no copy/long-press capture
                setAccessibilityDelegate(SecretA11y) // no node-info/context menu
            })
        }
        col.addView(grid)
        col.addView(Button(this).apply {
            text = "จดครบแล้ว → ยืนยัน"
            setOnClickListener { renderChallenge(session) }
        })
        col.addView(cancelButton())
        setContentView(wrap(col))
    }

    private fun renderChallenge(session: ULong, error: String? = null) {
        // Clearing on entry also covers every retry, since a failed submit calls back into this
        // method with the same session.
        words = emptyList() // words leave memory once the challenge starts
        val challenge = try {
            verificationChallenge(session)
        } catch (e: WalletException) {
            SensitiveFlowBridge.finishReveal("cancelled")
            finish()
            return
        }
        val col = column()
        col.addView(title(error ?: "ยืนยัน Seed Phrase"))
        // Own on-screen keyboard, so no third-party keyboard touches the fields.
        lateinit var suggestions: SuggestionRow
        var focused: EditText? = null
        // Fields follow the order of challenge.positions, and verificationSubmit receives their
        // texts in that same order.
        val inputs = challenge.positions.map { pos ->
            secretField("คำที่ $pos").apply {
                // Focus decides which field the keyboard and suggestions follow.
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        focused = v as EditText
                        suggestions.refresh(v)
                    }
                }
                watch(this) {
                    // Only edits in the focused field drive the suggestions.
                    if (this === focused) suggestions.refresh(this)
                }
                col.addView(this)
            }
        }
        // Suggestions sit directly above the keyboard.
        suggestions = SuggestionRow(wordlist) { field, word ->
            field.setText(word)
            field.setSelection(word.length)
            // Filling a field moves focus to the first still-empty field; when all are filled
            // focus stays put.
            inputs.firstOrNull { it.text.isEmpty() }?.requestFocus()
        }
        col.addView(suggestions.view)
        col.addView(letterKeyboard { focused })
        col.addView(Button(this).apply {
            text = "ยืนยัน"
            setOnClickListener {
                val ok = try {
                    verificationSubmit(session, inputs.map { it.text.toString() })
                } catch (e: WalletException) {
                    // A core error counts as a wrong answer and leads to a fresh challenge rather
                    // than ending the flow.
                    false
                }
                // Fields are cleared whether the check passed, failed or threw, so typed words do
                // not outlast the attempt.
                inputs.forEach { it.text.clear() }
                if (ok) {
                    SensitiveFlowBridge.finishReveal("verified")
                    finish()
                } else {
                    // Same session: a fresh challenge for the next attempt.
                    renderChallenge(session, "ไม่ถูกต้อง — ลองใหม่ (ขอชุดคำใหม่)")
                }
            }
        })
        col.addView(cancelButton())
        setContentView(wrap(col))
        inputs.firstOrNull()?.requestFocus()
    }

    // Background/overlay/task-switch = cancel (the reveal must end).
    override fun onPause() {
        super.onPause()
        // isFinishing skips the pause that follows an explicit finish(), so the outcome is not
        // reported a second time here.
        if (revealed && !isFinishing) {
            words = emptyList()
            SensitiveFlowBridge.finishReveal("cancelled")
            finish()
        }
    }

    // No words ever survive the activity; any other exit is a cancel by rule.
    override fun onDestroy() {
        words = emptyList()
        // Runs after "verified" too; the bridge has already dropped its listener by then, so this
        // second report goes nowhere.
        SensitiveFlowBridge.finishReveal("cancelled")
        super.onDestroy()
    }

    // --- minimal programmatic UI ---

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 64, 48, 48)
        gravity = Gravity.CENTER_HORIZONTAL
    }

    private fun wrap(v: View) = ScrollView(this).apply { addView(v) }

    private fun title(s: String) = TextView(this).apply {
        text = s
        textSize = 22f
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 0, 0, 24)
    }

    private fun label(s: String) = TextView(this).apply {
        text = s
        setPadding(0, 0, 0, 24)
    }

    private fun cancelButton() = Button(this).apply {
        text = "ยกเลิก"
        setOnClickListener {
            // Report the non-sensitive cancelled result and close this Activity directly.
            SensitiveFlowBridge.finishReveal("cancelled")
            finish()
        }
    }

}
