package com.velvilor.wallet

/**
 * Helpers for BIP39 word entry on the sensitive screens.
 */
object Bip39Words {
    /**
     * The word being typed: the trailing run of ASCII letters at the end of [text], lowercased.
     * Empty when the text is empty or ends in a space. Only ASCII letters count, so the prefix
     * length always equals the length of the run it was taken from (callers replace that run).
     */
    fun currentPrefix(text: CharSequence): String {
        var start = text.length
        while (start > 0 && text[start - 1].let { it in 'a'..'z' || it in 'A'..'Z' }) start--
        return text.subSequence(start, text.length).toString().lowercase()
    }
}
