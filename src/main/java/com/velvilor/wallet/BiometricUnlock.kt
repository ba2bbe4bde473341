package com.velvilor.wallet

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * Optional biometric unlock: the wallet PIN sealed with the device key ([DeviceKeyManager]) in
 * `files/biometric/<walletId>`, written and released only after a strong-biometric
 * prompt ([DeviceAuthPrompt.show]) succeeds.
 */
class BiometricUnlock(private val context: Context) {

    private val deviceKeys by lazy { DeviceKeyManager(context) }

    // Null for an id that could name a path outside the folder.
    private fun file(walletId: String): File? =
        if (walletId.matches(SAFE_ID)) File(File(context.filesDir, "biometric"), walletId) else null

    /** A strong biometric is enrolled and usable. */
    fun available(): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun isEnabled(walletId: String): Boolean = file(walletId)?.exists() == true

    fun disable(walletId: String) {
        file(walletId)?.delete()
    }

    /** After the prompt succeeds, seals [pin] for [walletId]; [cb] gets (true, null) or
     *  (false, reason). */
    fun enable(
        activity: FragmentActivity,
        walletId: String,
        pin: String,
        title: String,
        subtitle: String,
        cancel: String,
        cb: (Boolean, String?) -> Unit,
    ) {
        val f = file(walletId) ?: return cb(false, "bad_wallet_id")
        DeviceAuthPrompt.show(activity, title, subtitle, BIOMETRIC_STRONG, cancel, { error -> cb(false, error) }) {
            val error = try {
                f.parentFile?.mkdirs()
                f.writeBytes(deviceKeys.encrypt(pin.toByteArray(Charsets.UTF_8)))
                null
            } catch (e: Exception) {
                f.delete()
                e.javaClass.simpleName
            }
            cb(error == null, error)
        }
    }

    /** After the prompt succeeds, releases the sealed PIN; [cb] gets (pin, null) or
     *  (null, reason). */
    fun unlock(
        activity: FragmentActivity,
        walletId: String,
        title: String,
        subtitle: String,
        cancel: String,
        cb: (String?, String?) -> Unit,
    ) {
        val f = file(walletId)
        if (f == null || !f.exists()) return cb(null, "not_enabled")
        DeviceAuthPrompt.show(activity, title, subtitle, BIOMETRIC_STRONG, cancel, { error -> cb(null, error) }) {
            val pin = try {
                deviceKeys.decrypt(f.readBytes()).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                return@show cb(null, e.javaClass.simpleName)
            }
            cb(pin, null)
        }
    }

    private companion object {
        val SAFE_ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
