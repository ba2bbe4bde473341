package com.velvilor.wallet

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Wallet metadata + the one persistent blob per wallet: the Keystore-wrapped vault.
 * Plain files, no database.
 */
class WalletStore(private val context: Context) {

    private fun dir(): File = File(context.filesDir, "wallets").apply { mkdirs() }

    // Rejects any id that does not match WALLET_ID before it is used in a file name.
    private fun checkedId(id: String): String {
        require(id.matches(WALLET_ID)) { "bad wallet id" }
        return id
    }
    private fun vaultFile(id: String): File = File(dir(), "${checkedId(id)}.vault")
    private fun metaFile(id: String): File = File(dir(), "${checkedId(id)}.meta")

    fun save(walletId: String, name: String, dkWrappedVault: ByteArray) {
        checkedId(walletId)
        // atomic: write temp, rename
        val tmp = File(dir(), "$walletId.vault.tmp")
        tmp.writeBytes(dkWrappedVault)
        if (!tmp.renameTo(vaultFile(walletId))) {
            tmp.delete()
            error("vault write failed")
        }
        metaFile(walletId).writeText(JSONObject()
            .put("name", name)
            .put("created_at", System.currentTimeMillis() / 1000)
            .toString())
    }

    fun list(): List<StoredWallet> =
        (dir().listFiles { f -> f.name.endsWith(".vault") } ?: emptyArray()).mapNotNull { f ->
            val id = f.name.removeSuffix(".vault")
            if (!id.matches(WALLET_ID)) null // skip an unsafe leftover before reading meta
            else {
                val name = runCatching { JSONObject(metaFile(id).readText()).optString("name", "wallet") }
                    .getOrDefault("wallet")
                StoredWallet(id, name)
            }
        }.sortedBy { it.name }

    fun load(walletId: String): ByteArray {
        val f = vaultFile(checkedId(walletId))
        check(f.exists()) { "wallet not found" }
        return f.readBytes()
    }

    fun delete(walletId: String) {
        checkedId(walletId)
        vaultFile(walletId).delete()
        metaFile(walletId).delete()
    }

    data class StoredWallet(val walletId: String, val name: String)

    private companion object {
        val WALLET_ID = "[0-9a-f]{32}".toRegex()
    }
}
