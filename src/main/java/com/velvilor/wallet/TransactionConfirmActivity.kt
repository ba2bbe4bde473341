package com.velvilor.wallet

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import uniffi.wallet_core.TransferIntentView
import uniffi.wallet_core.WalletException
import uniffi.wallet_core.cancelTransferIntent
import uniffi.wallet_core.confirmAndSignTransfer
import uniffi.wallet_core.transferIntentView

/**
 * Transaction-confirm sheet.
 *
 * Resolves the reviewed [TransferIntentView] first and only then collects the PIN, forwarding
 * `(session_id, intent_id, pin)` to the Rust core for signing.
 *
 * Wrong PIN → the confirm button stays disabled and a re-create message is shown
 * (the EditText clear on success is best-effort).
 */
class TransactionConfirmActivity : SensitiveViewActivity() {

    // Set only on a successful sign so that onPause does not cancel the intent afterwards.
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val req = SensitiveFlowBridge.takeConfirmRequest() ?: run { finish(); return }
        // Resolve the review subject by its intent id.
        val view: TransferIntentView = try {
            transferIntentView(req.intentId)
        } catch (e: WalletException) {
            SensitiveFlowBridge.finishConfirm(null, "intent_expired"); finish(); return
        }

        val lay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 64, 48, 48)
        }
        fun row(label: String, value: String, mono: Boolean = false) {
            lay.addView(TextView(this).apply { text = label; textSize = 12f })
            lay.addView(TextView(this).apply {
                text = value; textSize = 16f
                if (mono) typeface = Typeface.MONOSPACE
                setPadding(0, 0, 0, 16)
                setTextIsSelectable(false)
            })
        }
        lay.addView(TextView(this).apply {
            text = ""; textSize = 22f
            setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, 24)
        })
        row("Network", ConfirmLabels.networkDisplay(view.network))
        row("Asset", ConfirmLabels.assetLine(view.asset, view.network))
        row("From", view.fromAddress, mono = true)
        val to = view.toAddress.take(6) + "" + view.toAddress.takeLast(4)
        row("", "$to\n${view.toAddress}", mono = true)
        row("Amount", "${view.amountDisplay} ${ConfirmLabels.assetSymbol(view.asset)}")
        row("Network fee (max)", "${view.feeDisplay} ${view.feeAsset}")
        row("Total", view.totalDisplay)

        val pin = secretPinField("PIN")
        lay.addView(pin)
        lay.addView(numericKeypad { pin })

        val error = TextView(this)
        lay.addView(error)

        val confirm = Button(this)
        confirm.text = "ยืนยัน"
        confirm.setOnClickListener {
            confirm.isEnabled = false
            try {
                // Only the session id, intent id and PIN are handed to the core.
                val signed = confirmAndSignTransfer(req.sessionId, req.intentId, pin.text.toString())
                pin.text.clear() // best-effort
                done = true
                SensitiveFlowBridge.finishConfirm(signed, null)
                finish()
            } catch (e: WalletException.AuthFailed) {
                error.text = "PIN ไม่ถูกต้อง — สร้างรายการใหม่อีกครั้ง"
                confirm.isEnabled = false
            } catch (e: WalletException) {
                error.text = "เซ็นไม่สำเร็จ: ${e.javaClass.simpleName}"
                confirm.isEnabled = false
            }
        }
        lay.addView(confirm)

        val cancel = Button(this)
        cancel.text = "ยกเลิก"
        cancel.setOnClickListener {
            cancelTransferIntent(req.intentId) // discard the pending intent, no PIN
            SensitiveFlowBridge.finishConfirm(null, "cancelled")
            finish()
        }
        lay.addView(cancel)

        setContentView(ScrollView(this).apply { addView(lay) })
        pin.requestFocus()
    }

    // Any pause without a successful sign cancels the pending intent and closes the sheet.
    override fun onPause() {
        super.onPause()
        if (!done && !isFinishing) {
            SensitiveFlowBridge.currentConfirmIntent()?.let { cancelTransferIntent(it) }
            SensitiveFlowBridge.finishConfirm(null, "cancelled")
            finish()
        }
    }

    override fun onDestroy() {
        // Always report a result so the caller is not left waiting.
        SensitiveFlowBridge.finishConfirm(null, "cancelled")
        super.onDestroy()
    }
}
