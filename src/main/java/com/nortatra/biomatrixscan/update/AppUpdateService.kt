/*
 * Asks a fixed HTTPS endpoint for the latest app version and returns an AppUpdate only when that
 * version is numerically newer than the installed one. check drives the flow.
 * fetchAvailableVersion makes the request, readBounded caps the body, parseAvailableVersion checks
 * the JSON flags and pulls out the version, and isNewerVersion compares the dotted numeric parts.
 * Every failure becomes null instead of an exception: a bad URL, a non-2xx status, an I/O error,
 * an oversized body or malformed JSON.
 */
package com.nortatra.biomatrixscan.update

import java.io.Reader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object AppUpdateService {
    const val APP_KEY = "biomatrix"
    const val PLATFORM = "android"

    const val VERSION_ENDPOINT = "https://updates.example/androidappver.php?app=$APP_KEY"
    const val APK_DOWNLOAD_URL = "https://downloads.example/app-release.apk"

    private const val CONNECT_TIMEOUT_MS = 1_500
    private const val READ_TIMEOUT_MS = 1_500
    private const val MAX_RESPONSE_CHARS = 16 * 1024

    private val VERSION_PATTERN = Regex("[0-9]+(?:\\.[0-9]+)*")

    fun check(installedVersion: String): AppUpdate? {
        val availableVersion = fetchAvailableVersion(installedVersion) ?: return null
        return if (isNewerVersion(availableVersion, installedVersion)) {
            AppUpdate(
                installedVersion = installedVersion,
                availableVersion = availableVersion
            )
        } else {
            null
        }
    }

    private fun fetchAvailableVersion(installedVersion: String): String? {
        val url = runCatching { URL(VERSION_ENDPOINT) }.getOrNull() ?: return null
        // A non-HTTPS endpoint yields null, so no request is ever sent over plain HTTP.
        if (url.protocol != "https") return null

        val connection = runCatching {
            url.openConnection() as HttpURLConnection
        }.getOrNull() ?: return null

        // The finally block disconnects on every path once a connection exists, including the
        // early non-2xx return and caught exceptions.
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("User-Agent", "BioMatrixScan-Android/$installedVersion")

            // Reading responseCode is what sends the request, so connect and read timeouts surface
            // here and are caught below.
            val status = connection.responseCode
            if (status !in 200..299) return null

            val responseText = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                readBounded(reader)
            }
            parseAvailableVersion(responseText)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    internal fun parseAvailableVersion(responseText: String): String? {
        return try {
            val json = JSONObject(responseText)
            // A response without an "ok" or "success" flag is not accepted.
            val success = when {
                json.has("ok") -> json.optBoolean("ok", false)
                json.has("success") -> json.optBoolean("success", false)
                else -> false
            }
            if (!success) return null
            // The remaining fields are optional. When available, app or platform is absent the
            // check passes, but a field that is present must match.
            if (json.has("available") && !json.optBoolean("available", false)) return null
            if (json.has("app") && json.optString("app") != APP_KEY) return null
            if (json.has("platform") && json.optString("platform") != PLATFORM) return null

            // A missing or blank version gives null rather than an empty result.
            json.optString("version").trim().takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    // Returns an empty string when the response exceeds MAX_RESPONSE_CHARS.
    private fun readBounded(reader: Reader): String {
        val out = StringBuilder()
        val buffer = CharArray(1024)
        // The loop stops only once the text exceeds the cap, so one extra read can overshoot. A
        // body of exactly 16384 chars is kept, while one of 16385 is discarded.
        while (out.length <= MAX_RESPONSE_CHARS) {
            val read = reader.read(buffer)
            if (read < 0) break
            out.append(buffer, 0, read)
        }
        return if (out.length > MAX_RESPONSE_CHARS) "" else out.toString()
    }

    fun isNewerVersion(candidate: String, installed: String): Boolean {
        val candidateParts = parseVersion(candidate) ?: return false
        val installedParts = parseVersion(installed) ?: return false
        // Missing trailing parts count as zero, so 1.2 equals 1.2.0 and 1.2.1 is newer than 1.2.
        val length = maxOf(candidateParts.size, installedParts.size)

        for (index in 0 until length) {
            val candidatePart = candidateParts.getOrElse(index) { BigInteger.ZERO }
            val installedPart = installedParts.getOrElse(index) { BigInteger.ZERO }
            val comparison = candidatePart.compareTo(installedPart)
            // The first differing part decides. For example, 1.10 against 1.9 compares 10 with 9
            // and returns true.
            if (comparison != 0) return comparison > 0
        }
        // Equal versions are never treated as newer.
        return false
    }

    private fun parseVersion(value: String): List<BigInteger>? {
        val normalized = value.trim()
        // Only digit groups joined by single dots match. Suffixes such as -beta, or empty parts,
        // make the version unparseable, so isNewerVersion returns false.
        if (!normalized.matches(VERSION_PATTERN)) return null
        // BigInteger keeps arbitrarily long numeric parts from overflowing.
        return normalized.split('.').map { BigInteger(it) }
    }
}
