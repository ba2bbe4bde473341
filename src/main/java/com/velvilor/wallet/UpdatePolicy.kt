package com.velvilor.wallet

import java.net.URI

/**
 * Pure download-eligibility policy.
 *
 * A single entry point — see [check] — encodes the URL, digest and version rules for an
 * update offer; [checkArchive] covers the package/signer/versionCode check of an archive.
 */
object UpdatePolicy {

    /** The only accepted download hosts (exact match after lowercasing). */
    val ALLOWED_HOSTS = setOf("api.update-host.example", "update-host.example")

    private val SHA256 = Regex("[0-9a-fA-F]{64}")

    /** Scheme check only (HTTPS with something after the scheme). Not host trust. */
    fun isSecureUrl(url: String): Boolean =
        url.startsWith("https://", ignoreCase = true) && url.length > "https://".length

    /** Full host-trust decision: HTTPS + no userinfo + absent or 443 port + a path that is neither
     *  empty nor "/" + a host in [ALLOWED_HOSTS]. */
    fun isAllowedDownloadUrl(url: String): Boolean {
        if (!isSecureUrl(url)) return false
        val uri = try { URI(url) } catch (e: Exception) { return false }
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.rawUserInfo != null) return false // no credentials
        if (uri.port != -1 && uri.port != 443) return false
        val rawPath = uri.rawPath
        if (rawPath.isNullOrEmpty() || rawPath == "/") return false
        return ALLOWED_HOSTS.contains(uri.host?.lowercase() ?: return false)
    }

    fun isWellFormedDigest(sha256: String?): Boolean = sha256 != null && sha256.matches(SHA256)

    /** Compares versions part by part; a missing or non-numeric part counts as 0. */
    fun compareVersions(left: String, right: String): Int {
        val leftParts = left.trim().split('.')
        val rightParts = right.trim().split('.')
        for (i in 0 until maxOf(leftParts.size, rightParts.size)) {
            val leftValue = leftParts.getOrNull(i)?.toIntOrNull() ?: 0
            val rightValue = rightParts.getOrNull(i)?.toIntOrNull() ?: 0
            if (leftValue != rightValue) return leftValue - rightValue
        }
        return 0
    }

    /** Digest equality that accepts only a case difference. Same length, then an OR-accumulated
     *  per-char comparison of the lowercased characters. */
    fun digestMatches(expected: String, actual: String): Boolean {
        if (expected.length != actual.length) return false
        var diff = 0
        for (i in expected.indices) diff = diff or (expected[i].lowercaseChar().code xor actual[i].lowercaseChar().code)
        return diff == 0
    }

    /** Update-offer check: secure URL, trusted host, well-formed digest, and an offered version
     *  that is present and newer than the current one. */
    fun check(url: String, sha256: String?, currentVersion: String, offeredVersion: String?): Verdict = when {
        !isSecureUrl(url) -> Verdict.Reject("insecure_url")
        !isAllowedDownloadUrl(url) -> Verdict.Reject("untrusted_host")
        !isWellFormedDigest(sha256) -> Verdict.Reject("missing_digest")
        offeredVersion.isNullOrBlank() -> Verdict.Reject("missing_version")
        compareVersions(offeredVersion, currentVersion) <= 0 -> Verdict.Reject("not_newer")
        else -> Verdict.Allow
    }

    /** Install check for an archive entry:
     *
     *   (a) package name must equal our own;
     *   (b) both signer sets must be non-empty and equal (lowercased compare);
     *   (c) archive versionCode must be strictly greater than ours. */
    fun checkArchive(
        archivePackage: String?,
        ownPackage: String,
        archiveSigners: List<String>,
        ownSigners: List<String>,
        archiveVersionCode: Long,
        ownVersionCode: Long,
    ): Verdict {
        if (archivePackage != ownPackage) return Verdict.Reject("package_mismatch")
        // An empty signer set on either side must not pass a vacuous equality.
        if (archiveSigners.isEmpty() || ownSigners.isEmpty()) return Verdict.Reject("unsigned_archive")
        if (archiveSigners.map { it.lowercase() }.toSet() != ownSigners.map { it.lowercase() }.toSet()) {
            return Verdict.Reject("signer_mismatch")
        }
        if (archiveVersionCode <= ownVersionCode) return Verdict.Reject("not_newer_code")
        return Verdict.Allow
    }

    sealed class Verdict {
        object Allow : Verdict()
        data class Reject(val reason: String) : Verdict()
    }
}
