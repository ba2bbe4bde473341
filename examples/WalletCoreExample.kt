// Example host: does React Native's part (context, current activity, keystore stand-in), takes the module
// from WalletCorePackage and calls a few methods as JS would, printing each promise's result.
// Run: mvn test -Dtest=WalletCoreExample -Dsurefire.failIfNoSpecifiedTests=false
package com.velvilor.wallet

import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.velvilor.wallet.host.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletCoreExample {
    private class Printed(private val label: String) : Promise {
        var value: Any? = null
        override fun resolve(value: Any?) { this.value = value; println("$label -> $value") }
        override fun reject(code: String, message: String?) = println("$label rejected: $code ($message)")
        override fun reject(code: String, throwable: Throwable) = reject(code, throwable.toString())
    }

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        context.onHostResume(Robolectric.buildActivity(ReactActivity::class.java).setup().get())
        val module = WalletCorePackage().createNativeModules(context).single() as WalletCoreModule
        println("module: ${module.name}")

        module.version(Printed("version"))
        val created = Printed("createNewWallet").also { module.createNewWallet("Example", "2468", 12.0, it) }
        module.listWallets(Printed("listWallets"))
        val walletId = (created.value as? ReadableMap)?.getString("walletId") ?: return
        val unlocked = Printed("unlock").also { module.unlock(walletId, "2468", it) }
        val sessionId = (unlocked.value as? ReadableMap)?.getString("sessionId") ?: return
        for (network in listOf("ethereum", "bsc", "tron")) module.addresses(sessionId, network, 2, Printed("addresses $network"))
    }
}
