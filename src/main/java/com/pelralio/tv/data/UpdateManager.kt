package com.pelralio.tv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the backend for the latest published app version. An HTTP error, exito false or a missing
 * version is reported as "no update"; no connection or unreadable JSON is thrown to the caller.
 */
class UpdateManager(private val context: Context) {

    /**
     * One client per UpdateManager; every check reuses its connections.
     */
    private val client = OkHttpClient()

    companion object {
        // Always passed through backendUrl, so the pelralio.backend property can redirect it.
        private const val VERSION_URL = "https://backend.example/api/iptv/app/version"
    }

    /**
     * What the settings dialog shows: the served version, where to download it and its notes.
     * Without an update the other fields are empty.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val latestVersion: String = "",
        val downloadUrl: String = "",
        val releaseNotes: String = ""
    )

    /**
     * currentVersion is compared number by number ("1.10.0" is newer than "1.9.3"). A value with
     * no number at all, such as "manual", stands for the installed app's own version.
     */
    suspend fun checkForUpdates(currentVersion: String): UpdateInfo = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(backendUrl(VERSION_URL))
            .get()
            .build()
        /**
         * use closes the response on every return inside, including the early "no update" ones.
         */
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext UpdateInfo(false)
            val body = response.body?.string() ?: return@withContext UpdateInfo(false)
            val json = JSONObject(body)
            // A missing "exito" counts as false.
            if (!json.optBoolean("exito", false)) return@withContext UpdateInfo(false)

            val latest = json.optString("version", "")
            if (latest.isEmpty()) return@withContext UpdateInfo(false)
            // "manual" has no digit, so the installed version from RemoteActivationManager is
            // compared instead.
            val installed = if (currentVersion.any { it.isDigit() }) currentVersion else RemoteActivationManager(context).getAppVersion()

            UpdateInfo(
                hasUpdate = isNewer(latest, installed),
                latestVersion = latest,
                downloadUrl = json.optString("url", ""),
                releaseNotes = json.optString("notas", "")
            )
        }
    }

    // Missing parts count as 0 and each part is read as its first run of digits, so "1.2" equals
    // "1.2.0", "v1.3" reads as 1.3 and "1.3-beta" as 1.3.
    private fun isNewer(latest: String, current: String): Boolean {
        // "v1.10.0-rc" reads as [1, 10, 0]. "1..2" reads as [1, 0, 2], since an empty part is 0.
        val a = latest.split('.').map { part -> part.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val b = current.split('.').map { part -> part.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // The first differing part decides. For 1.10 against 1.9, 10 > 9 makes it newer.
            if (x != y) return x > y
        }
        // Equal versions, "1.2" against "1.2.0" included, are not an update.
        return false
    }
}
