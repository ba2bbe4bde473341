package com.velvilor.wallet

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM device key held in the AndroidKeyStore.
 *
 * Prefers StrongBox when available, falling back to a non-StrongBox key.
 * Encrypted blobs are laid out as ivLength || iv || ciphertext+tag.
 */
class DeviceKeyManager(private val context: Context) {

    private val prefs by lazy {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Falls back to the default alias when no alias has been stored.
     */
    private fun activeAlias(): String = prefs.getString(PREF_ACTIVE, ALIAS) ?: ALIAS

    data class Capabilities(val strongBox: Boolean, val secureLockScreen: Boolean, val authBound: Boolean)

    /** StrongBox support, secure lock screen, and whether the active key is auth-bound. */
    fun capabilities(): Capabilities = Capabilities(
        strongBox = context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE),
        secureLockScreen =
            (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .isDeviceSecure,
        authBound = isAuthBound(),
    )

    /** Reports whether the active device key requires user authentication. */
    fun isAuthBound(): Boolean = runCatching {
        // A missing or non-secret entry counts as not auth-bound; any lookup failure also yields
        // false.
        val key = (keyStore().getKey(activeAlias(), null) as? SecretKey) ?: return false
        val info = SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        info.isUserAuthenticationRequired
    }.getOrDefault(false)

    /** Ensures a usable device key, creating one if missing. Never throws. */
    fun ensureKey(): DeviceKeyState = try {
        val ks = keyStore()
        // A new key is created only when the alias is absent; an existing but invalidated key is
        // left as is and still reported READY.
        if (!ks.containsAlias(activeAlias())) generate(useStrongBox = capabilities().strongBox, authBound = false)
        DeviceKeyState.READY
    } catch (_: Throwable) {
        DeviceKeyState.KEYSTORE_UNAVAILABLE
    }

    private fun generate(useStrongBox: Boolean, authBound: Boolean, alias: String = activeAlias()) {
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        var spec = KeyGenParameterSpec.Builder(alias, purposes)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // Auth-bound keys stay usable for 30 seconds after strong biometric or device-credential
        // authentication and survive new biometric enrollment.
        if (authBound) {
            spec = spec.setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(AUTH_VALIDITY_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                .setInvalidatedByBiometricEnrollment(false)
        }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        if (useStrongBox) {
            try {
                // If StrongBox is requested but unavailable, generation continues below with a
                // non-StrongBox key on the same builder.
                kg.init(spec.setIsStrongBoxBacked(true).build())
                kg.generateKey()
                return
            } catch (_: StrongBoxUnavailableException) {
                // fall back to a non-StrongBox key
            }
        }
        kg.init(spec.setIsStrongBoxBacked(false).build())
        kg.generateKey()
    }

    private fun key(): SecretKey? =
        keyStore().getKey(activeAlias(), null) as? SecretKey

    /** Thrown when the device key has been permanently invalidated or cannot be used. */
    class DeviceKeyInvalidatedException(cause: Throwable) : Exception(cause)
    class DeviceKeyUnusableException(cause: Throwable) : Exception("${cause.javaClass.simpleName}: ${cause.message ?: "no detail"}", cause)

    /**
     * Replaces an unusable key with a fresh non-auth-bound key under the default
     * alias. Invalidates any wrapped blobs tied to the old key.
     */
    fun replaceUnusableKey(): Boolean {
        // A READY key is never replaced, so wrapped data survives while the key still works.
        if (state() == DeviceKeyState.READY) return false
        return runCatching {
            val ks = keyStore()
            // The old key is deleted before a new one is generated under the default alias, so
            // blobs encrypted with it can no longer be decrypted.
            if (ks.containsAlias(activeAlias())) ks.deleteEntry(activeAlias())
            // Clearing the stored alias makes activeAlias fall back to the default, which generate
            // then uses.
            prefs.edit().remove(PREF_ACTIVE).apply()
            generate(useStrongBox = capabilities().strongBox, authBound = false)
            state() == DeviceKeyState.READY
        }.getOrDefault(false)
    }

    /** Probes the active key by initialising an encrypting cipher with it. */
    fun state(): DeviceKeyState {
        return try {
            val k = key() ?: return DeviceKeyState.MISSING
            Cipher.getInstance(AES_GCM_NO_PADDING).run {
                // Only initialisation is tried; no data is encrypted, so this is a cheap probe of
                // the key.
                init(Cipher.ENCRYPT_MODE, k)
            }
            DeviceKeyState.READY
        } catch (_: KeyPermanentlyInvalidatedException) {
            DeviceKeyState.INVALIDATED
        } catch (e: Exception) {
            // An auth-bound key that needs fresh user authentication is still
            // usable; it is neither a keystore failure nor an invalidation.
            if (e.javaClass.simpleName == "UserNotAuthenticatedException") {
                DeviceKeyState.READY
            } else {
                DeviceKeyState.KEYSTORE_UNAVAILABLE
            }
        }
    }

    fun encrypt(plain: ByteArray): ByteArray = encryptWith(activeAlias(), plain)

    private fun encryptWith(alias: String, plain: ByteArray): ByteArray {
        val k = keyStore().getKey(alias, null) as? SecretKey
            ?: throw IllegalStateException("device key missing")
        val cipher = Cipher.getInstance(AES_GCM_NO_PADDING)
        try {
            cipher.init(Cipher.ENCRYPT_MODE, k)
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw DeviceKeyInvalidatedException(e)
        } catch (e: java.security.InvalidKeyException) {
            // Matched by simple name; callers receive this exception as thrown so they can prompt
            // for authentication and retry.
            if (e.javaClass.simpleName == "UserNotAuthenticatedException") {
                throw e   // authentication needed: rethrown unchanged
            }
            throw DeviceKeyUnusableException(e)
        }
        val ct = cipher.doFinal(plain)
        val iv = cipher.iv
        // The IV size fits in the single prefix byte because decryption only accepts lengths 12 to
        // 16.
        return byteArrayOf(iv.size.toByte()) + iv + ct
    }

    fun decrypt(blob: ByteArray): ByteArray = decryptWith(activeAlias(), blob)

    private fun decryptWith(alias: String, blob: ByteArray): ByteArray {
        require(blob.size > 1) { "blob too short" }
        // The first byte holds the IV length, so a blob with a byte outside 12..16 is rejected
        // before any slicing.
        val ivLen = blob[0].toInt()
        require(ivLen in 12..16) { "malformed blob" }   // accepted IV lengths
        // Smallest accepted blob for a 12-byte IV is 1 + 12 + 16 = 29 bytes: length byte, IV and
        // tag, for an empty plaintext.
        require(blob.size >= 1 + ivLen + 16) { "malformed blob" }   // 16-byte tag, CT may be empty
        val iv = blob.copyOfRange(1, 1 + ivLen)
        val ct = blob.copyOfRange(1 + ivLen, blob.size)
        val k = keyStore().getKey(alias, null) as? SecretKey
            ?: throw IllegalStateException("device key missing")
        val cipher = Cipher.getInstance(AES_GCM_NO_PADDING)
        try {
            cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(GCM_TAG_BITS, iv))
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw DeviceKeyInvalidatedException(e)
        } catch (e: java.security.InvalidKeyException) {
            if (e.javaClass.simpleName == "UserNotAuthenticatedException") {
                throw e   // authentication needed: rethrown unchanged
            }
            throw DeviceKeyUnusableException(e)
        }
        return cipher.doFinal(ct)
    }

    enum class DeviceKeyState { READY, INVALIDATED, MISSING, KEYSTORE_UNAVAILABLE }

    companion object {
        private const val ALIAS = "biaka_device_key_v1"
        private const val PREF = "device_key"
        private const val PREF_ACTIVE = "active_alias"
        private const val AES_GCM_NO_PADDING = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val GCM_TAG_BITS = 128
        private const val AUTH_VALIDITY_SECONDS = 30
    }
}
