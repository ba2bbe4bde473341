package com.velvilor.wallet

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File

import uniffi.wallet_core.*

class WalletCoreModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    init {
        reactContext.addActivityEventListener(this)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        QrScanBridge.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {}

    override fun getName(): String = "WalletCore"

    @ReactMethod
    fun version(promise: Promise) {
        runCatching { walletCoreVersion() }
            .onSuccess { promise.resolve(it) }
            .onFailure { promise.reject("wallet_core_unavailable", it) }
    }

    @ReactMethod
    fun health(promise: Promise) {
        try {
            val h = healthCheck()
            val map = Arguments.createMap().apply {
                putString("coreVersion", h.coreVersion)
                putInt("apiLevel", h.apiLevel.toInt())
                putString("buildProfile", h.buildProfile)
                val nets = Arguments.createArray()
                h.supportedNetworks.forEach { nets.pushString(it.name.lowercase()) }
                putArray("supportedNetworks", nets)
            }
            promise.resolve(map)
        } catch (t: Throwable) {
            promise.reject("wallet_core_unavailable", t)
        }
    }

    @ReactMethod
    fun echo(input: String, promise: Promise) {
        runCatching { echoProbe(input) }
            .onSuccess { promise.resolve(it) }
            .onFailure { promise.reject("wallet_core_unavailable", it) }
    }

    private val deviceKeys by lazy { DeviceKeyManager(reactApplicationContext) }
    private val store by lazy { WalletStore(reactApplicationContext) }

    // Wrong-PIN rate limiting state.
    private val prefs by lazy {
        reactApplicationContext.getSharedPreferences("wallet_guard", Context.MODE_PRIVATE)
    }

    // Device-credential unlock prompt copy, set from JS by `setDeviceAuthPromptCopy`.
    private var promptTitle: String = "Unlock"
    // These are plain fields with no synchronization. Later prompts read whatever JS last set.
    private var promptSubtitle: String = ""

    private val updater by lazy { AppUpdater(reactApplicationContext) }
    private val biometric by lazy { BiometricUnlock(reactApplicationContext) }

    // Key/value store for the JS metadata, keyed by namespace.
    private val metaStore by lazy { MetadataStore(reactApplicationContext) }


    @ReactMethod
    fun getCapabilities(promise: Promise) {
        val caps = deviceKeys.capabilities()
        val map = Arguments.createMap().apply {
            putBoolean("strongBox", caps.strongBox)
            putBoolean("secureLockScreen", caps.secureLockScreen)
            putString("deviceKeyState", deviceKeys.state().name)
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun createNewWallet(name: String, pin: String, words: Double, promise: Promise) {
        try {
            // Make sure a usable Keystore key exists before sealing the new wallet.
            ensureDeviceKeyForNewWallet()
            // JS numbers arrive as Double. A fractional word count is truncated toward zero before
            // the narrowing to UByte.
            val result = createWallet(name, pin, words.toInt().toUByte())
            persist(result)
            promise.resolve(sessionMap(result))
        } catch (t: Throwable) {
            rejectTyped(promise, t)
        }
    }

    @ReactMethod
    fun openImportScreen(
        name: String,
        pin: String,
        evmAccounts: Double,
        tronAccounts: Double,
        promise: Promise,
    ) {
        // Opening an import can create a fresh Keystore key on first launch, so surface a key-loss
        // failure immediately rather than route the user into a screen that fails later.
        try {
            // The key check runs before the listener is registered and the activity starts, so a
            // Keystore failure rejects the promise without opening the import screen.
            ensureDeviceKeyForNewWallet()
        } catch (t: Throwable) {
            rejectTyped(promise, t)
            return
        }
        // ImportSeedActivity collects the seed; only the sealed vault + wallet info come back here.
        SensitiveFlowBridge.startImport(name, pin, evmAccounts.toInt().toUInt(), tronAccounts.toInt().toUInt(),
            object : SensitiveFlowBridge.ImportListener {
                override fun onImportFinished(result: WalletSessionResult?, error: String?) {
                    if (result != null) {
                        try {
                            persist(result)
                            promise.resolve(sessionMap(result))
                        } catch (t: Throwable) {
                            rejectTyped(promise, t)
                        }
                    } else {
                        // A null result with no error message is reported as "cancelled" under the
                        // import_cancelled code.
                        promise.reject("import_cancelled", error ?: "cancelled")
                    }
                }
            })
        // The promise settles only through the listener above, when ImportSeedActivity reports
        // back.
        launch(ImportSeedActivity::class.java)
    }

    @ReactMethod
    fun listWallets(promise: Promise) {
        val arr = Arguments.createArray()
        store.list().forEach { info ->
            arr.pushMap(Arguments.createMap().apply {
                putString("walletId", info.walletId)
                putString("name", info.name)
            })
        }
        promise.resolve(arr)
    }

    @ReactMethod
    fun unlock(walletId: String, pin: String, promise: Promise) = withDeviceAuth(promise) {
        try {
            enforceBackoff(walletId)
            val wrapped = store.load(walletId)
            val plain = deviceKeys.decrypt(wrapped)
            val result = unlockWallet(plain, pin, walletId)
            resetBackoff(walletId)
            promise.resolve(sessionMap(result))
        } catch (t: Throwable) {
            // Only a wrong PIN trips the backoff; any other failure goes to withDeviceAuth, which
            // may re-authenticate the Keystore key and retry.
            if (t !is WalletException.AuthFailed) throw t
            recordFailure(walletId)
            rejectTyped(promise, t)
        }
    }

    @ReactMethod
    fun changePin(walletId: String, oldPin: String, newPin: String, promise: Promise) {
        try {
            enforceBackoff(walletId)
            // The name is looked up first because store.save below needs it to keep the list
            // entry. An unknown walletId fails here as wallet_error, before any decrypt.
            val name = store.list().firstOrNull { it.walletId == walletId }?.name
                ?: throw IllegalStateException("wallet not found")
            val plain = deviceKeys.decrypt(store.load(walletId))
            val newVault = changePin(plain, oldPin, newPin)
            // Persist the re-sealed vault under the same walletId.
            store.save(walletId, name, deviceKeys.encrypt(newVault))
            // The old PIN-wrapped biometric credential is now stale — disable it so it can't unlock
            // the new PIN. (Old-PIN guard: reaching here means changePin already validated oldPin.)
            biometric.disable(walletId)
            // Success — clear the wrong-PIN backoff (and stop a prolonged lockout after a correct change).
            resetBackoff(walletId)
            promise.resolve(true)
        } catch (t: Throwable) {
            // Only a wrong PIN counts toward the backoff. Other failures are rejected without
            // recording anything.
            if (t is WalletException.AuthFailed) recordFailure(walletId)
            rejectTyped(promise, t)
        }
    }

    @ReactMethod
    fun lockAll(promise: Promise) {
        lockAllSessions()
        promise.resolve(null)
    }

    // -------- Derivation & accounts --------

    @ReactMethod
    fun addresses(sessionId: String, network: String, count: Int, promise: Promise) {
        try {
            // A non-numeric sessionId throws NumberFormatException here, and the promise rejects
            // as wallet_error.
            val list = getAddresses(sessionId.toULong(), networkOf(network), count.toUInt())
            val arr = Arguments.createArray()
            list.forEach {
                arr.pushMap(Arguments.createMap().apply {
                    putString("network", it.network.name.lowercase())
                    putInt("accountIndex", it.accountIndex.toInt())
                    putString("address", it.address)
                })
            }
            promise.resolve(arr)
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    @ReactMethod
    fun addAccount(sessionId: String, network: String, pin: String, promise: Promise) {
        try {
            val result = pinChecked(sessionId.toULong()) { addAccount(sessionId.toULong(), networkOf(network), pin) }
            persist(result)
            promise.resolve(sessionMap(result))
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    @ReactMethod
    fun setAccountCounts(sessionId: String, evmAccounts: Double, tronAccounts: Double, pin: String, promise: Promise) {
        try {
            val result = pinChecked(sessionId.toULong()) {
                setAccountCounts(sessionId.toULong(), evmAccounts.toInt().toUInt(), tronAccounts.toInt().toUInt(), pin)
            }
            persist(result)
            promise.resolve(sessionMap(result))
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    @ReactMethod
    fun openSeedReveal(sessionId: String, pin: String, promise: Promise) {
        try {
            val revealId = pinChecked(sessionId.toULong()) { requestSeedReveal(sessionId.toULong(), pin) }
            // Only the reveal id and session id are passed to the native screen. The seed itself
            // never comes back through this promise, which resolves with a status string.
            SensitiveFlowBridge.startReveal(revealId, sessionId.toULong(), object : SensitiveFlowBridge.RevealListener {
                override fun onRevealFinished(status: String) = promise.resolve(status)
            })
            launch(SeedSensitiveViewActivity::class.java)
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    private fun assetOf(s: String) = when (s) {
        "ETH_NATIVE" -> AssetId.ETH_NATIVE
        "BNB_NATIVE" -> AssetId.BNB_NATIVE
        "TRX_NATIVE" -> AssetId.TRX_NATIVE
        "USDT_ETH" -> AssetId.USDT_ETH
        "USDT_BSC" -> AssetId.USDT_BSC
        "USDT_TRON" -> AssetId.USDT_TRON
        else -> throw IllegalArgumentException("unknown asset")
    }

    /** Build the transfer intent and route to the native confirmation activity; the signed result
     *  is delivered back to this promise. */
    @ReactMethod
    fun sendTransfer(params: ReadableMap, promise: Promise) {
        try {
            // A missing required key makes the !! throw, which rejects as wallet_error. A
            // non-numeric sessionId throws NumberFormatException and ends the same way.
            val sessionId = params.getString("sessionId")!!.toULong()
            val asset = assetOf(params.getString("asset")!!)
            val accountIndex = params.getInt("accountIndex").toUInt()
            val to = params.getString("to")!!
            val amount = params.getString("amount")!!
            // The fee map is optional. If it is present, gasLimit, nonce and observedChainId are
            // required, and any missing fee price falls back to "0".
            val evmFee = params.getMap("evmFee")?.let {
                EvmFeeDto(
                    eip1559 = it.getBoolean("eip1559"),
                    gasLimit = it.getString("gasLimit")!!.toULong(),
                    maxFeePerGas = it.getString("maxFeePerGas") ?: "0",
                    maxPriorityFeePerGas = it.getString("maxPriorityFeePerGas") ?: "0",
                    gasPrice = it.getString("gasPrice") ?: "0",
                    nonce = it.getString("nonce")!!.toULong(),
                    observedChainId = it.getString("observedChainId")!!.toULong(),
                )
            }
            // The Tron block is optional as well. If it is present, every field is required, and
            // the numeric ones are passed as strings and parsed here.
            val tronMeta = params.getMap("tronMeta")?.let {
                TronMetaDto(
                    refBlockBytesHex = it.getString("refBlockBytesHex")!!,
                    refBlockHashHex = it.getString("refBlockHashHex")!!,
                    expirationMs = it.getString("expirationMs")!!.toLong(),
                    timestampMs = it.getString("timestampMs")!!.toLong(),
                    feeLimitSun = it.getString("feeLimitSun")!!.toLong(),
                    observedChainId = it.getString("observedChainId")!!.toULong(),
                )
            }
            val intent = createTransferIntent(sessionId, asset, accountIndex, to, amount, evmFee, tronMeta)
            SensitiveFlowBridge.startConfirm(sessionId, intent.intentId, object : SensitiveFlowBridge.ConfirmListener {
                override fun onConfirmFinished(signed: SignedTransferDto?, error: String?) {
                    if (signed != null) {
                        promise.resolve(Arguments.createMap().apply {
                            putString("network", signed.network)
                            putString("txidHex", signed.txidHex)
                            putString("rawHex", signed.rawHex)
                            putString("signatureHex", signed.signatureHex)
                        })
                    } else {
                        // The error string, when there is one, is used as both the code and the
                        // message. Without one, the promise rejects as
                        // confirm_cancelled/cancelled.
                        promise.reject(error ?: "confirm_cancelled", error ?: "cancelled")
                    }
                }
            })
            launch(TransactionConfirmActivity::class.java)
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    /** Runs the core's Argon2id benchmark with the given parameters and reports the elapsed time. */
    @ReactMethod
    fun argonBenchmark(mKib: Int, t: Int, p: Int, promise: Promise) {
        try {
            val r = argon2Benchmark(mKib.toUInt(), t.toUInt(), p.toUInt())
            promise.resolve(Arguments.createMap().apply {
                putInt("mKib", r.mKib.toInt())
                putInt("t", r.t.toInt())
                putInt("p", r.p.toInt())
                putDouble("elapsedMs", r.elapsedMs.toDouble())
            })
        } catch (t: Throwable) { rejectTyped(promise, t) }
    }

    /** Ensure the device key exists without replacing it; any state other than READY is reported
     *  as `keystore_unavailable`. */
    private fun ensureDeviceKey() {
        when (deviceKeys.ensureKey()) {
            DeviceKeyManager.DeviceKeyState.READY -> Unit
            else -> throw IllegalStateException("keystore_unavailable")
        }
    }

    /** For a brand-new wallet/import: ensure a usable key, replacing an unusable one and then
     *  dropping the local data sealed with the old key. */
    private fun ensureDeviceKeyForNewWallet() {
        ensureDeviceKey()
        // ensureDeviceKey reports an existing key READY without using it; state() probes it, so an
        // invalidated or unusable key goes on to the replacement below.
        if (deviceKeys.state() == DeviceKeyManager.DeviceKeyState.READY) return
        if (!deviceKeys.replaceUnusableKey()) {
            throw IllegalStateException("keystore_unavailable")
        }
        // Runs only after a key replacement succeeded. Metadata and biometric files sealed with
        // the old key can no longer be opened, so they are deleted.
        dropDataSealedWithOldKey()
    }

    /** After the device key was replaced, delete the metadata and biometric files sealed with the
     *  old key; failures are ignored. */
    private fun dropDataSealedWithOldKey() {
        val root = reactApplicationContext.filesDir
        // listFiles() returns null when the directory is missing. The ?. skips that case, and
        // runCatching ignores any delete error.
        runCatching { File(root, "meta").listFiles()?.forEach { it.delete() } }
        runCatching { File(root, "biometric").listFiles()?.forEach { it.delete() } }
    }

    private fun persist(result: WalletSessionResult) {
        val wrapped = deviceKeys.encrypt(result.vault)
        store.save(result.info.walletId, result.info.name, wrapped)
    }

    private fun sessionMap(result: WalletSessionResult) = Arguments.createMap().apply {
        putString("sessionId", result.sessionId.toString())
        putString("walletId", result.info.walletId)
        putString("name", result.info.name)
        putInt("evmAccounts", result.info.evmAccounts.toInt())
        putInt("tronAccounts", result.info.tronAccounts.toInt())
    }

    private fun networkOf(s: String) = when (s.lowercase()) {
        "ethereum" -> NetworkId.ETHEREUM
        "bsc" -> NetworkId.BSC
        "tron" -> NetworkId.TRON
        else -> throw IllegalArgumentException("unknown network")
    }

    private fun launch(cls: Class<*>) {
        val activity = reactApplicationContext.currentActivity
        if (activity != null) {
            activity.startActivity(Intent(activity, cls))
        } else {
            reactApplicationContext.startActivity(
                Intent(reactApplicationContext, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    // Run a Keystore op; if the key needs the user to re-authenticate or is unusable, prompt for
    // device credentials and retry once.
    private fun withDeviceAuth(promise: Promise, op: () -> Unit) {
        try {
            op()
        } catch (t: Throwable) {
            // Anything other than a re-auth or key-unusable failure is rejected as is.
            if (!isUserNotAuthenticated(t) && !isKeyUnusable(t)) {
                rejectTyped(promise, t)
                return
            }
            // The device-credential prompt needs a FragmentActivity. Without one the original
            // error is rejected and nothing is retried.
            val activity = currentFragmentActivity()
            if (activity == null) {
                rejectTyped(promise, t)
                return
            }
            // The op is retried once, only after a successful prompt. A declined prompt rejects
            // with the original error's typed code.
            DeviceAuthPrompt.authenticate(activity, promptTitle, promptSubtitle) { ok ->
                if (!ok) { rejectTyped(promise, t); return@authenticate }
                try {
                    op()
                } catch (t2: Throwable) {
                    // The retry can still fail for a real cause; surface its typed code.
                    rejectTyped(promise, t2)
                }
            }
        }
    }

    private fun isKeyUnusable(t: Throwable?): Boolean {
        var cur: Throwable? = t
        while (cur != null) {
            // Walks the whole cause chain, so the unusable-key error is caught even when the
            // Keystore wraps it.
            if (cur is DeviceKeyManager.DeviceKeyUnusableException) return true
            cur = cur.cause
        }
        return false
    }

    // Walks the cause chain because the Keystore signals a lock-bound op needing re-auth as an
    // android.security.keystore.UserNotAuthenticatedException.
    private fun isUserNotAuthenticated(t: Throwable?): Boolean {
        var cur: Throwable? = t
        while (cur != null) {
            // The match is on the simple class name, so any exception class with that name
            // anywhere in the cause chain counts.
            if (cur.javaClass.simpleName == "UserNotAuthenticatedException") return true
            cur = cur.cause
        }
        return false
    }

    /** Set the device-credential unlock prompt copy (JS pre-translates it so the prompt follows the
     *  selected locale rather than the device locale). */
    @ReactMethod
    fun setDeviceAuthPromptCopy(title: String, subtitle: String) {
        promptTitle = title
        promptSubtitle = subtitle
    }

    // ---- In-app updater -------------------------------------------------------
    @ReactMethod
    fun updateCanInstall(promise: Promise) {
        try {
            promise.resolve(updater.canInstall())
        } catch (t: Throwable) {
            rejectTyped(promise, t)
        }
    }

    /** Ask the system for permission to install updates from this app. */
    @ReactMethod
    fun updateRequestPermission(promise: Promise) {
        try {
            updater.requestInstallPermission()
            promise.resolve(true)
        } catch (t: Throwable) {
            rejectTyped(promise, t)
        }
    }

    /** Download the offered update, checked against the given SHA-256, and hand it to the
     *  installer; resolves once the updater returns. */
    @ReactMethod
    fun updateDownloadAndInstall(
        url: String,
        sha256: String,
        currentVersion: String,
        offeredVersion: String,
        promise: Promise,
    ) {
        // Off the JS thread.
        Thread {
            try {
                updater.downloadAndInstall(url, sha256, currentVersion, offeredVersion)
                promise.resolve(true)
            } catch (t: Throwable) {
                rejectTyped(promise, t)
            }
        }.start()
    }

    // ---- Embedded zxing QR scanner ----
    // Resolves null when there is no activity; a denied camera permission rejects with camera_denied.
    @ReactMethod
    fun scanQr(title: String, promise: Promise) {
        val activity = currentFragmentActivity()
        // Without a FragmentActivity this resolves null rather than rejecting.
        if (activity == null) { promise.resolve(null); return }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchScanner(activity, title, promise)
        } else {
            val pa = activity as? PermissionAwareActivity
            // Permission requests need a PermissionAwareActivity. Without one, the call is
            // rejected as if the user had denied the camera.
            if (pa == null) { promise.reject("camera_denied", "camera_denied"); return }
            pa.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST) { _, _, results ->
                if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
                    launchScanner(activity, title, promise)
                } else {
                    promise.reject("camera_denied", "camera_denied")
                }
                true
            }
        }
    }

    // Build the scan Intent via zxing's ScanContract and route the result through
    // ActivityEventListener → QrScanBridge.
    private fun launchScanner(activity: FragmentActivity, title: String, promise: Promise) {
        // The promise is registered before the scanner starts, so the activity result always finds
        // a pending promise.
        QrScanBridge.start(promise)
        val contract = ScanContract()
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(title)
            setBeepEnabled(false)
            setOrientationLocked(false)
            setCaptureActivity(QrCaptureActivity::class.java)
        }
        val resultIntent = contract.createIntent(activity, options)
        // The result comes back through onActivityResult, which passes it to QrScanBridge. The
        // request code here is separate from CAMERA_REQUEST.
        activity.startActivityForResult(resultIntent, QrScanBridge.REQUEST_CODE)
    }

    private fun rejectTyped(promise: Promise, t: Throwable) {
        val code = when (t) {
            is WalletException.AuthFailed -> "auth_failed"
            is WalletException.VaultCorrupted -> "vault_corrupted"
            is WalletException.InvalidMnemonic -> "invalid_mnemonic"
            is WalletException.InvalidInput -> "invalid_input"
            is WalletException.SessionNotFound -> "session_not_found"
            is DeviceKeyManager.DeviceKeyInvalidatedException -> "device_key_invalidated"
            is DeviceKeyManager.DeviceKeyUnusableException -> "device_key_unusable"
            // A ciphertext that fails AEAD authentication is a vault integrity failure — code it as
            // the typed vault_corrupted rather than a generic wallet_error.
            is javax.crypto.AEADBadTagException -> "vault_corrupted"
            is AppUpdater.UpdateFailed -> "update_" + t.reason
            else -> "wallet_error"
        }
        // Pass the underlying message (capped at 160 chars) through for an unusable key so the UI
        // can surface a recovery hint, and an invalid input's reason (e.g. "retry_in_ms:<n>").
        val msg = when (t) {
            is DeviceKeyManager.DeviceKeyUnusableException -> t.message?.take(160)
            is WalletException.InvalidInput -> t.reason
            else -> null
        }
        promise.reject(code, msg ?: t.javaClass.simpleName)
    }

    // --- Wrong-PIN rate limiting, counted per wallet: exponential backoff after 5 consecutive
    // failures.

    private fun enforceBackoff(walletId: String) {
        // A wallet with no stored count reads 0 and never locks out. The count lives in
        // SharedPreferences, so it survives a process restart.
        val fail = prefs.getInt("pin_failures:$walletId", 0)
        if (fail >= 5) {
            // Once failures reach 5, the lockout starts at 30 s and doubles with each further
            // failure, e.g. fail=5 gives 30 000 ms, fail=7 gives 120 000 ms. The shift is capped
            // at 6, so from fail=11 on it stays at 30 000 << 6 = 1 920 000 ms, about 32 minutes.
            val penalty = 30_000L shl minOf(fail - 5, 6) // 30s,60s,…,~32min cap
            val elapsed = System.currentTimeMillis() - prefs.getLong("last_failure_at:$walletId", 0L)
            // The remaining wait goes back as an InvalidInput message, so JS sees invalid_input
            // with "retry_in_ms:<n>". Every PIN-checking path calls this before it touches the
            // store, so a locked-out caller never reaches unlockWallet.
            if (elapsed < penalty) throw WalletException.InvalidInput("retry_in_ms:${penalty - elapsed}")
        }
    }

    private fun recordFailure(walletId: String) {
        // The read and the write are not atomic, so two failures at the same moment can land as
        // one increment. apply() writes to disk in the background, but the in-memory value is
        // updated at once for the next read.
        prefs.edit()
            .putInt("pin_failures:$walletId", prefs.getInt("pin_failures:$walletId", 0) + 1)
            .putLong("last_failure_at:$walletId", System.currentTimeMillis())
            .apply()
    }

    // Only the counter is cleared. last_failure_at is left as is, which is harmless because the
    // penalty check is skipped below 5 failures.
    private fun resetBackoff(walletId: String) { prefs.edit().putInt("pin_failures:$walletId", 0).apply() }

    /** Runs a PIN [check] on an open session under the backoff of the session's wallet. */
    private fun <T> pinChecked(sessionId: ULong, check: () -> T): T {
        val walletId = sessionInfo(sessionId).walletId
        enforceBackoff(walletId)
        val result = try { check() } catch (t: WalletException.AuthFailed) { recordFailure(walletId); throw t }
        resetBackoff(walletId)
        return result
    }

    // --- Destructive recovery actions (authorize via PIN by attempting to unlock the wallet) ---

    @ReactMethod
    fun deleteWallet(walletId: String, pin: String, promise: Promise) {
        try {
            enforceBackoff(walletId)
            val wrapped = store.load(walletId)
            val result = unlockWallet(deviceKeys.decrypt(wrapped), pin, walletId)
            resetBackoff(walletId)       // end any active lockout now that authorization passed
            // The session opened just to check the PIN is closed before the delete, so the vault
            // does not stay in memory.
            lockSession(result.sessionId)                  // drop the in-memory vault
            // Deleting comes last, so any earlier failure, a wrong PIN included, leaves the stored
            // wallet untouched.
            store.delete(walletId)  // delete last
            biometric.disable(walletId)
            promise.resolve(true)
        } catch (t: WalletException.AuthFailed) {
            recordFailure(walletId)
            promise.reject("auth_failed", "AuthFailed")
        } catch (t: WalletException.InvalidInput) {
            // A backoff refusal keeps its typed code and "retry_in_ms:<n>" reason.
            rejectTyped(promise, t)
        } catch (t: Exception) {
            // Every other exception turns into delete_error with only the class name.
            promise.reject("delete_error", t.javaClass.simpleName)
        }
    }

    @ReactMethod
    fun forgetWallet(walletId: String, promise: Promise) {
        try {
            // This closes every open session, not only the one for this wallet. There is no PIN
            // check, so anyone who can call this can remove the wallet.
            lockAllSessions()
            store.delete(walletId)
            biometric.disable(walletId)
            resetBackoff(walletId)
            promise.resolve(true)
        } catch (t: Exception) {
            promise.reject("forget_error", t.javaClass.simpleName)
        }
    }

    private fun currentFragmentActivity(): FragmentActivity? =
        reactApplicationContext.currentActivity as? FragmentActivity

    // --- Optional biometric unlocker. Enabling requires the wallet PIN; unlock gets the PIN back
    // from the biometric credential.

    @ReactMethod
    fun biometricStatus(walletId: String, promise: Promise) {
        promise.resolve(Arguments.createMap().apply {
            putBoolean("available", biometric.available())
            putBoolean("enabled", biometric.isEnabled(walletId))
        })
    }

    @ReactMethod
    fun biometricEnable(walletId: String, pin: String, labels: ReadableMap, promise: Promise) {
        // The early return also goes out through promise.reject, so a missing activity settles the
        // promise without any PIN check.
        val activity = currentFragmentActivity() ?: return promise.reject("no_activity", "no_activity")
        // Authorize against the wallet PIN first so another local actor can't bind their own
        // biometric to someone else's vault.
        try {
            enforceBackoff(walletId)
            val wrapped = store.load(walletId)
            // The unlock is only a PIN check. The session it opens is closed right away, before
            // the biometric prompt.
            val result = unlockWallet(deviceKeys.decrypt(wrapped), pin, walletId)
            resetBackoff(walletId)
            lockSession(result.sessionId)
        } catch (t: Throwable) {
            if (t is WalletException.AuthFailed) recordFailure(walletId)
            return rejectTyped(promise, t)
        }
        biometric.enable(
            activity, walletId, pin,
            labels.getString("title") ?: "Unlock",
            labels.getString("subtitle") ?: "",
            labels.getString("cancel") ?: "Cancel",
        ) { ok, error ->
            if (ok) promise.resolve(true) else promise.reject("biometric_failed", error)
        }
    }

    @ReactMethod
    fun biometricDisable(walletId: String, promise: Promise) {
        biometric.disable(walletId)
        promise.resolve(true)
    }

    @ReactMethod
    fun biometricUnlock(walletId: String, labels: ReadableMap, promise: Promise) {
        val activity = currentFragmentActivity() ?: return promise.reject("no_activity", "no_activity")
        biometric.unlock(
            activity, walletId,
            labels.getString("title") ?: "Unlock",
            labels.getString("subtitle") ?: "",
            labels.getString("cancel") ?: "Use PIN",
        ) { pin, error ->
            if (pin == null) { promise.reject("biometric_failed", error ?: "cancelled"); return@unlock }
            // The PIN recovered from the biometric credential goes through the same backoff and
            // PIN check as a typed PIN.
            try {
                enforceBackoff(walletId)
                val wrapped = store.load(walletId)
                val result = unlockWallet(deviceKeys.decrypt(wrapped), pin, walletId)
                resetBackoff(walletId)
                promise.resolve(sessionMap(result))
            } catch (t: Throwable) {
                if (t is WalletException.AuthFailed) {
                    // A PIN no longer unwrapping the stored credential means it changed — drop the
                    // stale biometric state so the gate reverts to PIN-only.
                    biometric.disable(walletId)
                    // A rejected biometric-stored PIN counts toward the backoff just like a typed
                    // one.
                    recordFailure(walletId)
                }
                rejectTyped(promise, t)
            }
        }
    }

    @ReactMethod
    fun copyToClipboard(text: String, promise: Promise) {
        try {
            val cm = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("biaka", text))
            promise.resolve(true)
        } catch (t: Exception) {
            promise.reject("clipboard_error", t.javaClass.simpleName)
        }
    }

    // --- Metadata store ---

    @ReactMethod
    fun metaGet(ns: String, promise: Promise) {
        try { promise.resolve(metaStore.get(ns)) } catch (t: Exception) { promise.reject("meta_error", t.javaClass.simpleName) }
    }

    @ReactMethod
    fun metaPut(ns: String, json: String, promise: Promise) {
        try { metaStore.put(ns, json); promise.resolve(true) } catch (t: Exception) { promise.reject("meta_error", t.javaClass.simpleName) }
    }

    @ReactMethod
    fun metaDelete(ns: String, promise: Promise) {
        try { metaStore.delete(ns); promise.resolve(true) } catch (t: Exception) { promise.reject("meta_error", t.javaClass.simpleName) }
    }

    // --- Opaque sync helpers (all crypto in Rust; keys never cross the bridge) ---

    @ReactMethod
    fun syncId(sessionId: String, promise: Promise) {
        try { promise.resolve(syncId(sessionId.toULong())) }
        catch (t: Exception) { promise.reject("sync_error", t.javaClass.simpleName) }
    }

    @ReactMethod
    fun syncEncrypt(sessionId: String, kind: String, revision: Double, plainB64: String, promise: Promise) {
        try {
            val pt = Base64.decode(plainB64, Base64.NO_WRAP)
            // The revision comes from a JS Double and is truncated to an unsigned long.
            val blob = syncEncrypt(sessionId.toULong(), kind, revision.toULong(), pt)
            promise.resolve(Base64.encodeToString(blob, Base64.NO_WRAP))
        } catch (t: Exception) { promise.reject("sync_error", t.javaClass.simpleName) }
    }

    @ReactMethod
    fun syncDecrypt(sessionId: String, kind: String, revision: Double, blobB64: String, promise: Promise) {
        try {
            val blob = Base64.decode(blobB64, Base64.NO_WRAP)
            val pt = syncDecrypt(sessionId.toULong(), kind, revision.toULong(), blob)
            promise.resolve(Base64.encodeToString(pt, Base64.NO_WRAP))
        } catch (t: Exception) { promise.reject("sync_error", t.javaClass.simpleName) }
    }

    // --- Receive QR as a base64 PNG ---

    @ReactMethod
    fun receiveQrPng(text: String, size: Double, symbol: String, network: String, promise: Promise) {
        try {
            // The pixel size is clamped to 128..1024. For example, 2000 becomes 1024 and 50
            // becomes 128.
            val px = size.toInt().coerceIn(128, 1024)
            val bmp = receiveQr.qr(text, px, symbol, network)
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            promise.resolve(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        } catch (t: Exception) { promise.reject("qr_error", t.javaClass.simpleName) }
    }

    // Render the receive QR card and save it under a sanitized "biaka-<symbol>-<network>" name;
    // resolves with the result of ReceiveQr.save.
    @ReactMethod
    fun saveReceiveQr(text: String, symbol: String, network: String, title: String, note: String, footer: String, promise: Promise) {
        try {
            val bmp = receiveQr.card(text, symbol, network, title, note, footer)
            // Symbol and network are lowercased, then anything other than a–z, 0–9 and "-" is
            // removed. For example, "USDT" and "BSC (BEP20)" give "biaka-usdt-bscbep20".
            val safe = ("biaka-" + symbol.lowercase() + "-" + network.lowercase()).replace(Regex("[^a-z0-9-]"), "")
            promise.resolve(receiveQr.save(bmp, safe))
        } catch (t: Exception) { promise.reject("qr_save_failed", t.javaClass.simpleName) }
    }

    // Render the transfer slip (status, amount, label/value rows, footer and explorer link) and
    // save it; resolves with the result of ReceiveQr.save.
    @ReactMethod
    fun saveTransferSlip(
        symbol: String,
        network: String,
        status: String,
        confirmed: Boolean,
        amount: String,
        labels: ReadableArray,
        values: ReadableArray,
        footer: String,
        explorerUrl: String,
        explorerCaption: String,
        promise: Promise
    ) {
        try {
            // Rows are paired by index up to the shorter array. Extra labels or values are
            // dropped, and null entries become empty strings.
            val rows = (0 until minOf(labels.size(), values.size()))
                .map { (labels.getString(it) ?: "") to (values.getString(it) ?: "") }
            val bmp = receiveQr.slip(symbol, network, status, confirmed, amount, rows, footer, explorerUrl, explorerCaption)
            promise.resolve(receiveQr.save(bmp, "biaka-slip"))
        } catch (t: Exception) { promise.reject("slip_save_failed", t.javaClass.simpleName) }
    }

    @ReactMethod
    fun qrPngBase64(text: String, size: Double, promise: Promise) {
        try {
            // The clamp runs from 64 to 1024. The QR is drawn with a one-module margin, one pixel
            // at a time, into an RGB_565 bitmap and then PNG-encoded.
            val px = size.toInt().coerceIn(64, 1024)
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix: BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints)
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565)
            for (x in 0 until px) for (y in 0 until px) {
                bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
            val out = java.io.ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            promise.resolve(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
        } catch (t: Exception) { promise.reject("qr_error", t.javaClass.simpleName) }
    }

    private val receiveQr by lazy { ReceiveQr(reactApplicationContext) }

    private companion object { const val CAMERA_REQUEST = 20899 }
}
