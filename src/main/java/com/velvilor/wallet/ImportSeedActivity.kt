package com.velvilor.wallet

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import uniffi.wallet_core.WalletException
import uniffi.wallet_core.importWallet

/**
 * Imports a wallet from a seed phrase typed into a single secret field, with
 * word suggestions and an on-screen letter keyboard. The result or error is
 * handed back through [SensitiveFlowBridge].
 */
class ImportSeedActivity : SensitiveViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = SensitiveFlowBridge.takeImportRequest()
        // Without a pending request there is nobody to hand a result to, so the screen closes
        // silently.
        if (request == null) { finish(); return }
        val wordlist = loadWordlist()
        if (wordlist == null) {
            // A missing wordlist is reported back as an error before any UI is built.
            SensitiveFlowBridge.finishImport(null, "wordlist_unavailable")
            finish(); return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 48)
        }
        root.addView(TextView(this).apply {
            text = "นำเข้า Seed Phrase (12/15/18/21/24 คำ)"
            textSize = 20f
        })

        val phrase = secretField("พิมพ์คำ คั่นด้วยช่องว่าง").apply {
            minLines = 3
        }
        root.addView(phrase)

        val suggestions = SuggestionRow(wordlist) { edit, chosen ->
            val line = edit.text
            val prefix = Bip39Words.currentPrefix(line)
            // Replaces only the typed prefix with the chosen word + one space,
            // in place in the same Editable.
            line.replace(line.length - prefix.length, line.length, "$chosen ")
            // Puts the cursor at the end so the next typed letter extends the phrase.
            edit.setSelection(line.length)
        }
        phrase.watch { suggestions.refresh(phrase) }
        root.addView(suggestions.view)
        // On-screen letter keyboard typing into the phrase field.
        root.addView(letterKeyboard { phrase })

        val message = TextView(this)
        root.addView(message)

        root.addView(Button(this).apply {
            text = "นำเข้า"
            setOnClickListener {
                val text = phrase.text.toString()
                try {
                    val session = importWallet(
                        text,
                        request.name,
                        request.pin,
                        request.evmAccounts,
                        request.tronAccounts,
                    )
                    // Clear the typed phrase once the wallet is imported.
                    phrase.text.clear()
                    SensitiveFlowBridge.finishImport(session, null)
                    finish()
                } catch (e: WalletException) {
                    // Only the exception class name is shown, so phrase content never reaches the
                    // message.
                    message.text = "นำเข้าไม่สำเร็จ: ${e.javaClass.simpleName}"
                }
            }
        })
        root.addView(Button(this).apply {
            text = "ยกเลิก"
            setOnClickListener {
                SensitiveFlowBridge.finishImport(null, "cancelled")
                finish()
            }
        })

        setContentView(ScrollView(this).apply { addView(root) })
        phrase.requestFocus()
    }

    override fun onDestroy() {
        // Reports cancellation in case the import flow was left unfinished.
        SensitiveFlowBridge.finishImport(null, "cancelled")
        super.onDestroy()
    }
}
