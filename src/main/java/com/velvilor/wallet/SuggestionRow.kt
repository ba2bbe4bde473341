package com.velvilor.wallet

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * A horizontal row of up to [MAX] wordlist words that start with the word being typed in a
 * field; tapping one hands (field, word) to [onPick].
 */
class SuggestionRow(
    context: Context,
    private val wordlist: List<String>,
    private val onPick: (EditText, String) -> Unit,
) {
    val view = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    /** Shows the words matching [field]'s current prefix; an empty prefix shows nothing. */
    fun refresh(field: EditText) {
        view.removeAllViews()
        val prefix = Bip39Words.currentPrefix(field.text)
        if (prefix.isEmpty()) return
        wordlist.asSequence().filter { it.startsWith(prefix) }.take(MAX).forEach { word ->
            view.addView(Button(view.context).apply {
                text = word
                isAllCaps = false
                isFocusable = false
                setOnClickListener { onPick(field, word) }
            })
        }
    }

    private companion object {
        const val MAX = 4
    }
}

/** `SuggestionRow(wordlist) { field, word -> }` inside an Activity: the row takes its views'
 *  context from the receiver. */
fun Context.SuggestionRow(wordlist: List<String>, onPick: (EditText, String) -> Unit) =
    SuggestionRow(this, wordlist, onPick)
