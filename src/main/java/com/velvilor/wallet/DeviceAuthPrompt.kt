package com.velvilor.wallet

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * System prompt that accepts a strong biometric or the device PIN/pattern/password; used to
 * re-authorise the device key before a retry.
 */
object DeviceAuthPrompt {
    /** Shows the prompt on the main thread; [cb] gets true on success, false on error or cancel. */
    fun authenticate(activity: FragmentActivity, title: String, subtitle: String, cb: (Boolean) -> Unit) {
        activity.runOnUiThread {
            try {
                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = cb(true)
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = cb(false)
                }
                // A device-credential prompt has its own cancel, so no negative button is set.
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle.ifEmpty { null })
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()
                BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
            } catch (e: Exception) {
                // e.g. an empty title (PromptInfo refuses it): no prompt, so not authenticated.
                cb(false)
            }
        }
    }
}
