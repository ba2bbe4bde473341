/*
 * Robolectric tests of the module's in-app update: checking and requesting the
 * install-unknown-apps permission, refusing offers that fail the host, version or digest rules
 * before any download, refusing a download whose SHA-256 differs, and handing a matching,
 * same-signer, newer archive to the package installer. Before each test a local HTTPS server on
 * port 443 serves a fixed 200,000-byte body, and the default HTTPS socket factory is swapped for
 * one that trusts only the server's freshly generated certificate; after each test both are
 * undone. Because the module downloads on its own thread, offer polls the promise until it settles
 * or thirty seconds pass.
 */
package com.velvilor.wallet

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * updateDownloadAndInstall. The offer's host, update-host.example, is pointed at 127.0.0.1
 * by the JVM's hosts file setting (jdk.net.hosts.file, in pom.xml); a server on 127.0.0.1:443 serves the file
 * with a certificate for that name, and the client trusts that certificate only.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val host = TestHost()
    private val url = "https://update-host.example/wallet-1.1.0.apk"
    /**
     * Deterministic body where byte n is 31n + 7 truncated to eight bits, giving 7, 38, 69 and so
     * on.
     */
    private val body = ByteArray(200_000) { (it * 31 + 7).toByte() }
    /**
     * Lowercase hex of the body's SHA-256, 64 digits, which each matching offer quotes.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private lateinit var server: HttpsServer
    private lateinit var defaultFactory: SSLSocketFactory

    @Before
    fun serve() {
        val (serverContext, clientContext) = tls()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            // Sending headers with the real length makes a fixed-length response rather than a
            // chunked one.
            createContext("/wallet-1.1.0.apk") { ex ->
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The previous default is kept so stop can restore it; otherwise later tests in the same
        // JVM would trust only this certificate.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
    }

    @After
    fun stop() {
        // Restores the factory first, then stops the server at once with no grace delay.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.stop(0)
    }

    private fun offer(url: String, sha256: String, current: String = "1.0.0", offered: String = "1.1.0"): TestPromise {
        val p = host.call { updateDownloadAndInstall(url, sha256, current, offered, it) }
        // The module works on its own thread.
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 20 ms; a promise still open after 30 seconds fails the test instead of
        // hanging it.
        while (!p.settled && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("promise not settled", p.settled)
        return p
    }

    @Test
    fun canInstallFollowsTheSettingAndTheRequestOpensIt() {
        // The shadow package manager starts with unknown-source installs not allowed, so this
        // resolves false.
        assertEquals(false, host.call { updateCanInstall(it) }.ok())
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, host.call { updateCanInstall(it) }.ok())
        // The request resolves true and opens the per-app unknown-sources settings for this
        // package.
        assertEquals(true, host.call { updateRequestPermission(it) }.ok())
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:com.velvilor.wallet", opened.dataString)
    }

    @Test
    fun offersFailingThePolicyAreRefusedBeforeAnyDownload() {
        // A different host, and the same host on a non-default port, are both untrusted.
        assertEquals("update_untrusted_host", offer("https://downloads.other.example/wallet.apk", sha256).code)
        assertEquals("update_untrusted_host", offer("https://update-host.example:8443/wallet.apk", sha256).code)
        // Equal versions are not newer, and versions compare part by part as numbers: 1.10.0 is
        // newer than 1.9.9 though it sorts lower as text.
        assertEquals("update_not_newer", offer(url, sha256, current = "1.1.0", offered = "1.1.0").code)
        assertEquals("update_not_newer", offer(url, sha256, current = "1.10.0", offered = "1.9.9").code)
        // A digest far too short to be SHA-256 hex is treated as missing.
        assertEquals("update_missing_digest", offer(url, "abc123").code)
    }

    @Test
    fun aDownloadWithAnotherDigestIsRefused() {
        // A 64-digit digest passes the format check, so the body is fetched and hashed before the
        // mismatch is reported.
        assertEquals("update_digest_mismatch", offer(url, "0".repeat(64)).code)
    }

    @Test
    fun aMatchingDownloadGoesOnToTheArchiveCheck() {
        // Robolectric parses an archive's manifest but not its signers (getPackageArchiveInfo with
        // GET_SIGNING_CERTIFICATES returns null even for a signed APK), so a real file stops here.
        assertEquals("update_bad_archive", offer(url, sha256.uppercase()).code)
    }

    @Test
    fun aMatchingArchiveFromTheSameSignerGoesToTheInstaller() {
        val pm = shadowOf(host.app.packageManager)
        // Any bytes serve as a certificate for the shadow signing info; this one object signs both
        // the installed app and the archive.
        val signer = signedBy(byteArrayOf(1, 2, 3, 4))
        @Suppress("DEPRECATION")
        val own = host.app.packageManager.getPackageInfo(host.app.packageName, 0)
        own.signingInfo = signer
        own.longVersionCode = 10
        pm.installPackage(own)
        // The archive as the device's parser would read it: this package, same signer, newer code.
        val archive = PackageInfo().apply {
            packageName = host.app.packageName
            signingInfo = signer
            longVersionCode = 11
        }
        // Parsed info is keyed by path, so it is registered where the download lands, update.apk
        // in the cache directory.
        pm.setPackageArchiveInfo(File(host.app.cacheDir, "update.apk").path, archive)

        // The accepted archive leads to exactly one installer session.
        assertEquals(true, offer(url, sha256).ok())
        val sessions = host.app.packageManager.packageInstaller.allSessions
        assertEquals(1, sessions.size)

        // The installer answers through the PendingIntent the session was committed with: a
        // confirmation it asks for is started, other statuses start nothing.
        val committed = host.app.packageManager.packageInstaller.openSession(sessions[0].sessionId)
        // The status receiver is read by reflection from the shadow session, as it is the sender
        // the session was committed with.
        val sender = ReflectionHelpers.getField<IntentSender>(Shadow.extract(committed), "statusReceiver")
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends a status as the installer would, with a confirmation intent attached, then idles
        // the main looper so the receiver handles it.
        fun answer(status: Int) {
            val extras = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
            sender.sendIntent(host.app, 0, extras, null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirmation is started with the new-task flag, which starting an activity from a
        // non-activity context requires.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        answer(PackageInstaller.STATUS_SUCCESS)
        // A success status starts nothing further.
        assertNull(shadowOf(host.app).nextStartedActivity)

        // Another signer, or no newer version code, is refused before any session.
        archive.signingInfo = signedBy(byteArrayOf(9))
        assertEquals("update_signer_mismatch", offer(url, sha256).code)
        archive.signingInfo = signer
        archive.longVersionCode = 10
        // Version code 10 equals the installed one, so it is not newer.
        assertEquals("update_not_newer_code", offer(url, sha256).code)
        // Still one session, so both refusals came before any session was opened.
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
    }

    private fun signedBy(cert: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    companion object {
        /** A key and self-signed certificate for update-host.example (keytool), as the server's
         *  key and the client's only trusted certificate. */
        private fun tls(): Pair<SSLContext, SSLContext> {
            // A temporary directory holds the PKCS12 store that keytool writes.
            val dir = Files.createTempDirectory("tls").toFile()
            val store = File(dir, "server.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // Runs the JDK's keytool to make an EC P-256 key pair with a self-signed certificate
            // whose subject and SAN carry the test host name, valid for two days.
            val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=update-host.example", "-ext", "SAN=dns:update-host.example",
                "-validity", "2", "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start()
            // A nonzero exit fails with keytool's combined output as the message.
            check(proc.waitFor() == 0) { proc.inputStream.bufferedReader().readText() }
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
            // A second, empty store given only the server certificate, so the client trusts
            // nothing else.
            val trust = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("server", ks.getCertificate("server"))
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            // The server context has keys and default trust; the client has trust and no keys, so
            // it presents no certificate.
            val serverContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val clientContext = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
            return serverContext to clientContext
        }
    }
}
