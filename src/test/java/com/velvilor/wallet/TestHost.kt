package com.velvilor.wallet

import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.velvilor.wallet.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A promise that records how it was settled. */
class TestPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) { settled = true; this.value = value }
    override fun reject(code: String, message: String?) { settled = true; this.code = code; this.message = message }
    /**
     * A throwable reject keeps only its toString as the message.
     */
    override fun reject(code: String, throwable: Throwable) { reject(code, throwable.toString()) }

    /** The resolved value, failing with the reject code and message if the promise was rejected. */
    fun ok(): Any? {
        // ok fails on an unsettled promise as well as on a rejected one.
        assertTrue("promise not settled", settled)
        assertNull("rejected $code: $message", code)
        return value
    }

    /**
     * Casts throw when the value is of another type.
     */
    fun map() = value as ReadableMap
    fun list() = value as ReadableArray
}

/**
 * Plays React Native's part as the host does: the keystore stand-in, a ReactApplicationContext on the
 * app, a ReactActivity in front, and the module taken from WalletCorePackage.
 */
class TestHost {
    val app = RuntimeEnvironment.getApplication()
    val context: ReactApplicationContext
    val activity: ReactActivity
    val module: WalletCoreModule

    init {
        // Installed first, before the context or the module exists.
        AndroidKeyStoreStandIn.install()
        context = ReactApplicationContext(app)
        activity = Robolectric.buildActivity(ReactActivity::class.java).setup().get()
        // Makes this activity the current one, as React Native does on resume.
        context.onHostResume(activity)
        // single: the package must expose exactly one module.
        module = WalletCorePackage().createNativeModules(context).single() as WalletCoreModule
    }

    /** Calls one module method as JS would and runs the main looper until idle. */
    fun call(method: WalletCoreModule.(Promise) -> Unit): TestPromise {
        val promise = TestPromise()
        module.method(promise)
        // Work posted to the main looper runs before returning; work on other threads may still be
        // going.
        ShadowLooper.idleMainLooper()
        return promise
    }

    /** Creates a wallet with [pin] and returns its session map. */
    fun createWallet(pin: String = "1234", name: String = "Main"): ReadableMap {
        val p = call { createNewWallet(name, pin, 12.0, it) }
        // check, not an assert: failed setup throws with the reject code and message.
        check(p.code == null) { "createNewWallet rejected ${p.code}: ${p.message}" }
        return p.map()
    }
}
