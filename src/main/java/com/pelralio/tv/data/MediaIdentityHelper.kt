/*
 * Builds string keys that identify channels and movies from their tvg-id, a numeric id in the URL
 * path, their normalized name and group, or a hashed URL. It tries these in order, and the prefix
 * of the result records which rule matched. The small helpers normalize text, strip query strings,
 * pull out ids and years, and hash, and both key builders share them.
 */
package com.pelralio.tv.data

import java.security.MessageDigest
import java.text.Normalizer
import java.util.regex.Pattern

object MediaIdentityHelper {

    /**
     * Lowercases, removes accents by NFD decomposition, drops anything that is not a-z, 0-9 or a
     * space, and collapses whitespace. For example, "  Canal Ñ+ HD " becomes "canal n hd".
     * Non-Latin text can reduce to "".
     */
    fun normalize(text: String?): String {
        if (text.isNullOrBlank()) return ""
        var normalized = text.lowercase()
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
        normalized = normalized.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        normalized = normalized.replace("[^a-z0-9 ]".toRegex(), "")
        normalized = normalized.replace("\\s+".toRegex(), " ").trim()
        return normalized
    }

    /**
     * Removes everything from the first '?' onward, so URLs that differ only in query parameters
     * compare equal.
     */
    fun cleanUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return url.substringBefore("?").trim()
    }

    fun extractXtreamId(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val cleaned = cleanUrl(url)
        // Returns the digits from a path ending /movie|movies|series|serie/<x>/<y>/<digits>.<ext>.
        // For example, "/movie/a/b/12345.mkv" gives "12345".
        val pattern = Pattern.compile("/(?:movie|movies|series|serie)/[^/]+/[^/]+/(\\d+)\\.[a-zA-Z0-9]+$")
        val matcher = pattern.matcher(cleaned)
        if (matcher.find()) {
            return matcher.group(1)
        }
        return null
    }

    fun extractYear(name: String?): String? {
        if (name.isNullOrBlank()) return null
        // Keeps the last whole-word year from 1900 to 2099, so "Blade Runner 2049 (2017)" gives
        // "2017".
        val pattern = Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b")
        val matcher = pattern.matcher(name)
        var lastYear: String? = null
        while (matcher.find()) {
            lastYear = matcher.group(1)
        }
        return lastYear
    }

    fun sha256(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
            // Keeps only the first 16 hex characters (64 bits). If the digest cannot be created,
            // it falls back to String.hashCode, which has a different format.
            hashBytes.joinToString("") { "%02x".format(it) }.take(16)
        } catch (e: Exception) {
            input.hashCode().toString()
        }
    }

    fun getChannelKey(channel: Channel): String {
        val tvgId = channel.tvgId
        // A non-blank tvg-id wins outright and ignores the name, group and URL.
        if (!tvgId.isNullOrBlank()) {
            return "tvgid_${tvgId.trim()}"
        }
        val normName = normalize(channel.name)
        val normGroup = normalize(channel.groupName)
        // A group that normalizes to "otros", the parser's default, counts as no group.
        if (normName.isNotEmpty() && normGroup.isNotEmpty() && normGroup != "otros") {
            return "namegroup_${normName}_${normGroup}"
        }
        val urlCleaned = cleanUrl(channel.url)
        if (normName.isNotEmpty() && urlCleaned.isNotEmpty()) {
            return "nameurl_${normName}_${sha256(urlCleaned)}"
        }
        // The last fallback joins the raw fields without separators before hashing.
        return "hash_${sha256(channel.name + channel.groupName + urlCleaned)}"
    }

    fun getMovieKey(channel: Channel): String {
        // A movie key uses the id from the URL first. With a real group, a year found in the name
        // is placed between the name and the group.
        val xtreamId = extractXtreamId(channel.url)
        if (!xtreamId.isNullOrBlank()) {
            return "movieid_${xtreamId}"
        }
        val normName = normalize(channel.name)
        val normGroup = normalize(channel.groupName)
        if (normName.isNotEmpty() && normGroup.isNotEmpty() && normGroup != "otros") {
            val year = extractYear(channel.name)
            if (!year.isNullOrBlank()) {
                return "movieyear_${normName}_${year}_${normGroup}"
            }
            return "moviegroup_${normName}_${normGroup}"
        }
        val urlCleaned = cleanUrl(channel.url)
        if (normName.isNotEmpty() && urlCleaned.isNotEmpty()) {
            return "movieurl_${normName}_${sha256(urlCleaned)}"
        }
        return "moviehash_${sha256(channel.name + channel.groupName + urlCleaned)}"
    }
}
