/*
 * Keeps one encrypted file per namespace in the `meta` folder of app storage; put ensures the
 * device key, encrypts the UTF-8 JSON and writes through a temp file, get decrypts it back, and
 * list strips `.enc` from file names.
 */
package com.velvilor.wallet

import android.content.Context
import java.io.File

/**
 * Stores JSON strings per namespace under `files/meta`, encrypted with the
 * [DeviceKeyManager] device key (AES/GCM). Namespace names must match
 * `[a-z0-9_]{1,40}`.
 */
class MetadataStore(private val context: Context) {
    private val dk = DeviceKeyManager(context)
    private fun dir(): File = File(context.filesDir, "meta").apply { mkdirs() }
    private fun file(ns: String): File {
        // Checking the name first keeps the file inside `meta`, since slashes and dots fail the
        // pattern.
        require(ns.matches(Regex("[a-z0-9_]{1,40}"))) { "bad namespace" }
        return File(dir(), "$ns.enc")
    }

    fun put(ns: String, json: String) {
        dk.ensureKey()
        val bytes = dk.encrypt(json.toByteArray(Charsets.UTF_8))
        val f = file(ns)
        val tmp = File(dir(), "$ns.enc.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(f)) { f.writeBytes(bytes); tmp.delete() }
    }

    fun get(ns: String): String? {
        val f = file(ns)
        if (!f.exists()) return null
        // Decryption errors are not caught, so they reach the caller instead of becoming null.
        return dk.decrypt(f.readBytes()).toString(Charsets.UTF_8)
    }

    fun delete(ns: String) {
        file(ns).delete()
    }

    fun list(): List<String> =
        dir().listFiles { f -> f.name.endsWith(".enc") }
            ?.map { it.name.removeSuffix(".enc") } ?: emptyList()
}
