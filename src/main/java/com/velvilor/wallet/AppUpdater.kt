package com.velvilor.wallet

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * In-app update: an offer passing [UpdatePolicy] is downloaded over HTTPS to the cache, its
 * SHA-256 checked, the archive checked against this app (package, signers, version code) and then
 * handed to a [PackageInstaller] session. Any refusal throws [UpdateFailed].
 */
class AppUpdater(private val context: Context) {

    /** An update refused or failed; [reason] becomes the `update_<reason>` code. */
    class UpdateFailed(val reason: String) : Exception(reason)

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system setting that lets this app install packages. */
    fun requestInstallPermission() {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Blocking; call off the main thread. Returns once the installer session is committed. */
    fun downloadAndInstall(url: String, sha256: String, currentVersion: String, offeredVersion: String) {
        val verdict = UpdatePolicy.check(url, sha256, currentVersion, offeredVersion)
        if (verdict is UpdatePolicy.Verdict.Reject) throw UpdateFailed(verdict.reason)
        val file = File(context.cacheDir, "update.apk")
        try {
            val actual = download(url, file)
            if (!UpdatePolicy.digestMatches(sha256, actual)) throw UpdateFailed("digest_mismatch")
            checkArchive(file)
            install(file)
        } finally {
            file.delete()
        }
    }

    // Streams the body into [file], hashing as it goes; returns the lowercase hex SHA-256.
    private fun download(url: String, file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = URL(url).openConnection() as HttpsURLConnection
        try {
            // A redirect could lead off the allowed hosts: none are followed.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) throw UpdateFailed("download_failed")
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
        } catch (e: IOException) {
            throw UpdateFailed("download_failed")
        } finally {
            conn.disconnect()
        }
        return hex(digest.digest())
    }

    private fun checkArchive(file: File) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw UpdateFailed("bad_archive")
        @Suppress("DEPRECATION")
        val own = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val verdict = UpdatePolicy.checkArchive(
            archive.packageName, context.packageName,
            signers(archive), signers(own),
            archive.longVersionCode, own.longVersionCode,
        )
        if (verdict is UpdatePolicy.Verdict.Reject) throw UpdateFailed(verdict.reason)
    }

    private fun signers(info: PackageInfo): List<String> =
        info.signingInfo?.apkContentsSigners?.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
            ?: emptyList()

    private fun install(file: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        val session = installer.openSession(id)
        try {
            file.inputStream().use { input ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // Mutable: the installer fills in the status extras for [StatusReceiver].
            val status = PendingIntent.getBroadcast(
                context, id,
                Intent(ACTION_INSTALL_STATUS).setClass(context, StatusReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        } catch (e: Exception) {
            session.abandon()
            throw e
        } finally {
            session.close()
        }
    }

    /** The installer's answer to a commit: a confirmation it asks for is shown to the user. */
    class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val ACTION_INSTALL_STATUS = "com.velvilor.wallet.INSTALL_STATUS"
    }
}
