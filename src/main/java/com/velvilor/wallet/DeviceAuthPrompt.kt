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
        // A device-credential prompt has its own cancel, so no negative button is set.
        show(activity, title, subtitle, BIOMETRIC_STRONG or DEVICE_CREDENTIAL, null, { cb(false) }) { cb(true) }
    }

    /**
     * A [BiometricPrompt] on the main thread allowing [authenticators], with [cancel] (if any) as
     * its negative button. A failed attempt leaves the prompt open; an error or cancel ends it in
     * [onError] with the reason, and so does a PromptInfo that refuses to build (e.g. an empty title).
     */
    internal fun show(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        authenticators: Int,
        cancel: String?,
        onError: (String) -> Unit,
        onSuccess: () -> Unit,
    ) {
        activity.runOnUiThread {
            try {
                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                        onError(errString.toString())
                }
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle.ifEmpty { null })
                    .apply { cancel?.let { setNegativeButtonText(it) } }
                    .setAllowedAuthenticators(authenticators)
                    .build()
                BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
            } catch (e: Exception) {
                onError(e.javaClass.simpleName)
            }
        }
    }
}
