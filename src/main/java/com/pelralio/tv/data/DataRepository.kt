/*
 * Keeps IPTV playlists, their channels, favorites and EPG programs in the database and fills them
 * from M3U and XMLTV sources, read from local files or over HTTP. addPlaylist stores the playlist
 * row and then calls refreshPlaylist. refreshPlaylist downloads or copies the list into a cache
 * temp file and skips the work when HTTP validators or a SHA-256 checksum show no change.
 * Otherwise it parses the file, re-attaches favorites by identity key, adds placeholders for
 * favorites that vanished, and replaces the list's channel rows. The "iptv_settings" preferences
 * hold per-playlist caching values, last-watched channel keys, the EPG URL and the view mode.
 * Favorites live both as a flag on Channel rows and as FavoriteItem rows, and updateFavorite and
 * refreshPlaylist keep the two in step.
 */
package com.pelralio.tv.data

import android.content.Context
import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each instance gets the database through getDatabase and builds its own HTTP client, while state
 * that has to be shared across instances lives in the companion object.
 */
class DataRepository(private val context: Context) {

    private val database = IPTVDatabase.getDatabase(context)
    private val dao = database.iptvDao()
    /**
     * The same client serves playlist and EPG downloads with OkHttp's default settings.
     */
    private val client = OkHttpClient()

    companion object {
        // Process-wide lock, shared by every repository instance, that serializes addPlaylist so
        // its find-then-insert step cannot interleave with another add.
        private val addLock = Mutex()
        // Flips to true only once per process, so the temp-file sweep in init runs only for the
        // first repository created.
        private val tempFilesCleaned = java.util.concurrent.atomic.AtomicBoolean(false)
    }

    init {
        // Clean up any orphaned temporary playlist files, once a process: each screen makes a
        // repository, and a later one would delete the download of a sync that is running.
        if (tempFilesCleaned.compareAndSet(false, true)) cleanOrphanedTempFiles()
    }

    /**
     * Deletes cache files matching the temp_playlist_<id>.m3u pattern that refreshPlaylist writes.
     * Any exception is printed and swallowed, so construction does not fail because of it.
     */
    private fun cleanOrphanedTempFiles() {
        try {
            val cacheDir = context.cacheDir
            val tempFiles = cacheDir.listFiles { _, name ->
                name.startsWith("temp_playlist_") && name.endsWith(".m3u")
            }
            // listFiles returns null when the directory cannot be listed, and then nothing is
            // deleted.
            tempFiles?.forEach { 
                it.delete() 
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val playlists: LiveData<List<Playlist>> = dao.getAllPlaylists()
    val favorites: LiveData<List<Channel>> = dao.getFavorites()

    /**
     * Runs the DAO read on the IO dispatcher. addPlaylist calls the DAO directly because its body
     * already runs on IO.
     */
    suspend fun getAllPlaylistsSync(): List<Playlist> = withContext(Dispatchers.IO) {
        dao.getAllPlaylistsSync()
    }

    /**
     * Playlists are identified by URL. Adding a URL that already exists reuses that row and its id
     * instead of creating a duplicate, and either way the channels are synced before the id is
     * returned. Adds run one at a time, so the same URL added at once from two places is stored once.
     */
    suspend fun addPlaylist(name: String, url: String): Int = withContext(Dispatchers.IO) { addLock.withLock {
        // Check if a playlist with the same URL already exists
        val existingPlaylists = dao.getAllPlaylistsSync()
        // Matching is an exact string compare, so two URLs that differ only in case or by a
        // trailing slash count as different playlists.
        val existing = existingPlaylists.find { it.url == url }
        
        val playlistId: Int
        if (existing != null) {
            // Update name if it changed
            if (existing.name != name) {
                existing.name = name
                // The row is written back only when the name differs, so re-adding the same URL
                // under the same name writes no playlist row before the refresh.
                dao.insertPlaylist(existing)
            }
            // An error from the refresh propagates to the caller, but the existing row and its
            // previous channels stay.
            playlistId = existing.id
            // Sync channels immediately
            refreshPlaylist(playlistId)
        } else {
            // Save new playlist entry
            val playlist = Playlist(name, url)
            val id = dao.insertPlaylist(playlist)
            // The DAO returns the new row id as a Long, which is narrowed to Int to match the ids
            // used everywhere else here.
            playlistId = id.toInt()
            // Sync channels; a new list that cannot be read is not kept.
            try {
                refreshPlaylist(playlistId)
            } catch (e: Exception) {
                // copy(id = playlistId) points the delete at the row just inserted. The exception
                // is then rethrown, so the caller still learns why the add failed.
                dao.deletePlaylist(playlist.copy(id = playlistId))
                throw e
            }
        }
        // Returned while the lock is still held, so a concurrent add of the same URL only starts
        // its lookup after this row and its channels are stored.
        return@withContext playlistId
    } }

    /**
     * Removes the row through the DAO. Its SharedPreferences keys (validators, checksum, last
     * channel) are left in place.
     */
    suspend fun deletePlaylist(playlist: Playlist): Unit = withContext(Dispatchers.IO) {
        dao.deletePlaylist(playlist)
    }

    /**
     * Empties playlists, channels and EPG in that order. No FavoriteItem delete is issued here,
     * and the stored preferences remain.
     */
    suspend fun clearAllPlaylistsAndChannels(): Unit = withContext(Dispatchers.IO) {
        dao.deleteAllPlaylists()
        dao.deleteAllChannels()
        dao.clearAllEpg()
    }

    /**
     * Loads the whole list and classifies it in memory. It returns the first live channel in DAO
     * order, or null when the list is empty or holds no live entry.
     */
    suspend fun getFirstLiveChannel(playlistId: Int): Channel? = withContext(Dispatchers.IO) {
        val channels = dao.getChannelsByPlaylistSync(playlistId)
        return@withContext channels.firstOrNull { ChannelClassifier.getChannelType(it) == ChannelType.LIVE }
    }

    suspend fun getChannelsByPlaylistSync(playlistId: Int): List<Channel> = withContext(Dispatchers.IO) {
        dao.getChannelsByPlaylistSync(playlistId)
    }

    /**
     * Sets the flag on the channel row first, then mirrors the change into the FavoriteItem table
     * under the same key refreshPlaylist uses to re-attach favorites.
     */
    suspend fun updateFavorite(channelId: Int, isFavorite: Boolean) = withContext(Dispatchers.IO) {
        dao.updateFavoriteStatus(channelId, isFavorite)
        // A "[No Disponible] " placeholder is keyed by the name its favorite was stored under.
        val channel = dao.getChannelById(channelId)?.let { it.copy(name = it.name.removePrefix("[No Disponible] ")) }
        // An unknown id still runs the flag update above but leaves the favorites table alone.
        if (channel != null) {
            // Both checks classify the same prefix-stripped copy. SERIES uses the movie key just
            // as MOVIE does, and every other type gets the channel key and the type "live".
            val isMovie = ChannelClassifier.getChannelType(channel) == ChannelType.MOVIE
            val isSeries = ChannelClassifier.getChannelType(channel) == ChannelType.SERIES
            val type = when {
                isMovie -> "movie"
                isSeries -> "series"
                else -> "live"
            }
            val favoriteKey = if (!isMovie && !isSeries) {
                MediaIdentityHelper.getChannelKey(channel)
            } else {
                MediaIdentityHelper.getMovieKey(channel)
            }
            if (isFavorite) {
                // The playlist URL is stored so refreshPlaylist can later tell which list a
                // missing favorite belongs to. The stored name is the stripped one.
                dao.insertFavorite(
                    FavoriteItem(
                        favoriteKey,
                        type,
                        channel.name,
                        channel.groupName,
                        channel.logoUrl,
                        channel.url,
                        channel.tvgId,
                        playlistUrl = dao.getPlaylistById(channel.playlistId)?.url
                    )
                )
            } else {
                // Deletes by key, so unfavoriting a placeholder removes its stored favorite. The
                // next refresh then no longer recreates that placeholder.
                dao.deleteFavoriteByKey(favoriteKey)
            }
        }
    }

    /**
     * Flips the stored favorite flag of the channel through updateFavorite; an unknown id does
     * nothing.
     */
    suspend fun toggleFavorite(channelId: Int): Unit = withContext(Dispatchers.IO) {
        val channel = dao.getChannelById(channelId) ?: return@withContext
        updateFavorite(channelId, !channel.isFavorite)
    }

    fun getFavoritesForPlaylist(playlistId: Int): LiveData<List<Channel>> {
        // A playlistId of 0 or below returns favorites from every playlist instead of one.
        return if (playlistId > 0) {
            dao.getFavoritesByPlaylist(playlistId)
        } else {
            dao.getFavorites()
        }
    }

    fun getChannelsForPlaylist(playlistId: Int): LiveData<List<Channel>> {
        return dao.getChannelsByPlaylist(playlistId)
    }

    fun getGroupsForPlaylist(playlistId: Int): LiveData<List<String>> {
        return dao.getGroupsForPlaylist(playlistId)
    }

    fun getChannelsByGroup(playlistId: Int, groupName: String): LiveData<List<Channel>> {
        return dao.getChannelsByGroup(playlistId, groupName)
    }

    fun getGroupsForPlaylistAndType(playlistId: Int, type: ChannelType?): LiveData<List<String>> {
        // A null type falls to else and lists every group of the playlist. The two methods below
        // follow the same pattern.
        return when (type) {
            ChannelType.LIVE -> dao.getLiveGroups(playlistId)
            ChannelType.MOVIE -> dao.getMovieGroups(playlistId)
            ChannelType.SERIES -> dao.getSeriesGroups(playlistId)
            else -> dao.getGroupsForPlaylist(playlistId)
        }
    }

    fun getChannelsForPlaylistAndType(playlistId: Int, type: ChannelType?): LiveData<List<Channel>> {
        return when (type) {
            ChannelType.LIVE -> dao.getLive(playlistId)
            ChannelType.MOVIE -> dao.getMovies(playlistId)
            ChannelType.SERIES -> dao.getSeries(playlistId)
            else -> dao.getChannelsByPlaylist(playlistId)
        }
    }

    fun getChannelsByGroupAndType(playlistId: Int, groupName: String, type: ChannelType?): LiveData<List<Channel>> {
        return when (type) {
            ChannelType.LIVE -> dao.getLiveByGroup(playlistId, groupName)
            ChannelType.MOVIE -> dao.getMoviesByGroup(playlistId, groupName)
            ChannelType.SERIES -> dao.getSeriesByGroup(playlistId, groupName)
            else -> dao.getChannelsByGroup(playlistId, groupName)
        }
    }

    /**
     * Returns silently for an unknown id and throws on network errors, a missing local file or an
     * empty parse. Change detection has two layers: HTTP validators that can earn a 304, and a
     * SHA-256 of the content compared with the one saved at the last successful parse. Either one,
     * with channels already stored, ends the call without touching rows. forceClean empties all
     * three stored values, so both checks are bypassed.
     */
    suspend fun refreshPlaylist(playlistId: Int, forceClean: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val playlist = dao.getPlaylistById(playlistId) ?: return@withContext
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        
        // The preference keys embed the playlist id, so a playlist that is re-added under a new id
        // starts without validators or a checksum.
        var etag: String = if (forceClean) {
            ""
        } else {
            prefs.getString("playlist_etag_$playlistId", "") ?: ""
        }
        var lastModified: String = if (forceClean) {
            ""
        } else {
            prefs.getString("playlist_last_modified_$playlistId", "") ?: ""
        }
        val storedSha256: String = if (forceClean) {
            ""
        } else {
            prefs.getString("playlist_sha256_$playlistId", "") ?: ""
        }
        // Stays empty unless a body or local file gets hashed. An empty value means no checksum is
        // saved at the end.
        var currentSha256 = ""

        // Query current persistent active favorites from Room before clearing channels!
        val existingFavoritesMap = mutableMapOf<String, com.pelralio.tv.data.FavoriteItem>()
        // Every favorite of every playlist is loaded before the channel rows are replaced, because
        // the flags on the old rows are gone after the delete. If two items share a key, the later
        // one wins. A failed read leaves the map empty, so no favorite is restored and no
        // placeholder is built.
        try {
            val allFavs = dao.getAllFavoritesSync()
            allFavs.forEach { existingFavoritesMap[it.favoriteKey] = it }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Named by playlist id to match the pattern cleanOrphanedTempFiles sweeps. The finally
        // block deletes it on every exit path.
        val tempFile = java.io.File(context.cacheDir, "temp_playlist_$playlistId.m3u")
        var response: okhttp3.Response? = null
        try {
            // Only these two prefixes are fetched over the network. Any other string is treated as
            // a filesystem path.
            if (playlist.url.startsWith("http://") || playlist.url.startsWith("https://")) {
                val requestBuilder = Request.Builder().url(playlist.url)
                if (etag.isNotEmpty()) {
                    requestBuilder.header("If-None-Match", etag)
                }
                if (lastModified.isNotEmpty()) {
                    requestBuilder.header("If-Modified-Since", lastModified)
                }
                val request = requestBuilder.build()
                // execute blocks the thread, which is why the method runs on Dispatchers.IO. The
                // response is kept in the outer variable so finally can close it on every path.
                response = client.newCall(request).execute()

                if (response.code == 304) {
                    // Remote file has not changed. Check if we already have channels in the database.
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    // When channels are stored, a 304 ends the call and favorites are not
                    // re-examined. When none are stored, an unforced call retries once with
                    // forceClean. A forced call that still gets a 304 falls through with no temp
                    // file, so the parse block is skipped and nothing changes.
                    val existingChannels = dao.getChannelsByPlaylistSync(playlistId)
                    if (existingChannels.isNotEmpty()) {
                        return@withContext
                    }
                    // Nothing is stored to keep, so the whole list is fetched without validators.
                    if (!forceClean) return@withContext refreshPlaylist(playlistId, forceClean = true)
                } else if (!response.isSuccessful) {
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    // Any other non-2xx code throws. For a newly added playlist, addPlaylist then
                    // deletes its row.
                    throw Exception("Error de red al obtener la lista M3U (Código ${response.code}): ${response.message}")
                } else {
                    // The validators from this response replace the stored ones only if parsing
                    // succeeds. A missing header clears the old value at save time.
                    val body = response.body ?: throw Exception("El cuerpo de la respuesta es nulo")
                    
                    // Save response headers for future caching
                    etag = response.header("ETag") ?: ""
                    lastModified = response.header("Last-Modified") ?: ""
                    
                    // Stream response directly to temp file while calculating SHA-256
                    val digest = java.security.MessageDigest.getInstance("SHA-256")
                    // The body is streamed in 4 KB chunks, so the whole list is never held in
                    // memory. Each chunk feeds the digest and the file in the same pass.
                    val buffer = ByteArray(4096)
                    
                    val input = body.byteStream()
                    java.io.FileOutputStream(tempFile).use { output ->
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                    
                    val sha256Bytes = digest.digest()
                    // Each byte becomes two lowercase hex digits, giving 64 characters. For
                    // example, byte 10 formats as "0a" and byte -1 formats as "ff".
                    currentSha256 = sha256Bytes.joinToString("") { "%02x".format(it) }
                    
                    val existingChannels = dao.getChannelsByPlaylistSync(playlistId)
                    // Even a server that sends no validators still skips the parse when the
                    // content is byte-identical, as long as channels exist. An empty channel table
                    // forces a parse even when the hash matches.
                    if (currentSha256 == storedSha256 && existingChannels.isNotEmpty()) {
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                        return@withContext
                    }
                    // Downloaded file successfully written and SHA-256 updated. Proceed to parsing.
                }
            } else {
                // Local file case
                val localFile = java.io.File(playlist.url)
                if (!localFile.exists()) {
                    throw Exception("El archivo de lista local no existe: ${playlist.url}")
                }

                // Compute SHA-256 of the local file to check for changes
                val digest = java.security.MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(4096)
                // The local file is read once here for hashing and again when copied, so an
                // unchanged file costs only this pass.
                localFile.inputStream().use { input ->
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        digest.update(buffer, 0, read)
                    }
                }
                val sha256Bytes = digest.digest()
                currentSha256 = sha256Bytes.joinToString("") { "%02x".format(it) }

                val existingChannels = dao.getChannelsByPlaylistSync(playlistId)
                if (currentSha256 == storedSha256 && existingChannels.isNotEmpty()) {
                    // Local playlist file hasn't changed, skip processing.
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    return@withContext
                }

                // Copy local file to temp file for parsing
                localFile.copyTo(tempFile, overwrite = true)
                // Local files have no HTTP cache headers
                etag = ""
                // With both cleared, the save step removes any stored validators for this id.
                lastModified = ""
            }

            // Parse M3U file from temp file stream
            if (tempFile.exists()) {
                val channels = mutableListOf<Channel>()
                tempFile.inputStream().use { stream ->
                    channels.addAll(M3UParser.parse(playlistId, stream))
                }

                // The check runs before any delete, so an empty parse throws and leaves the old
                // channel rows untouched.
                if (channels.isEmpty()) {
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    throw Exception("La lista descargada no contiene canales válidos o está en blanco.")
                }

                // 1. Restore favorite status on any active channels that persist
                val foundFavoriteKeys = mutableSetOf<String>()
                if (existingFavoritesMap.isNotEmpty()) {
                    for (channel in channels) {
                        // The key must be built exactly as updateFavorite builds it. Otherwise
                        // stored favorites would not match and would all become placeholders.
                        val isMovie = ChannelClassifier.getChannelType(channel) == ChannelType.MOVIE
                        val isSeries = ChannelClassifier.getChannelType(channel) == ChannelType.SERIES
                        val favoriteKey = if (!isMovie && !isSeries) {
                            MediaIdentityHelper.getChannelKey(channel)
                        } else {
                            MediaIdentityHelper.getMovieKey(channel)
                        }
                        
                        if (existingFavoritesMap.containsKey(favoriteKey)) {
                            // The flag is set on the parsed object before insertChannels, so the
                            // new rows carry it.
                            channel.isFavorite = true
                            foundFavoriteKeys.add(favoriteKey)
                            
                            val favEntity = existingFavoritesMap[favoriteKey]
                            if (favEntity != null) {
                                var modified = false
                                // Update URL if changed
                                if (favEntity.url != channel.url) {
                                    favEntity.url = channel.url
                                    modified = true
                                }
                                // Restore availability status to true
                                if (!favEntity.isAvailable) {
                                    favEntity.isAvailable = true
                                    modified = true
                                }
                                if (modified) {
                                    dao.insertFavorite(favEntity)
                                }
                            }
                        }
                    }
                }
                
                // 2. Identify "Orphaned" favorites (this list's favorites no longer present in it)
                val orphanedFavorites = existingFavoritesMap.filter { !foundFavoriteKeys.contains(it.key) && it.value.playlistUrl == playlist.url }
                
                // 3. Mark orphaned favorites as unavailable and keep them listed as placeholder
                //    channels carrying their stored stream URL.
                for ((_, favEntity) in orphanedFavorites) {
                    // The orphan filter keeps only favorites whose playlistUrl equals this list's
                    // URL, so favorites of other lists are neither flagged nor copied here. The
                    // isAvailable row is written only when it changes.
                    if (favEntity.isAvailable) {
                        favEntity.isAvailable = false
                        dao.insertFavorite(favEntity)
                    }
                    
                    // The placeholder gets the prefixed name, which updateFavorite strips before
                    // keying. For example, a favorite "News 24" shows as "[No Disponible] News
                    // 24". A missing group falls back to "Otros".
                    val orphanChannel = Channel(
                        playlistId,
                        "[No Disponible] ${favEntity.name}",
                        favEntity.url,
                        favEntity.groupName ?: "Otros",
                        favEntity.logoUrl,
                        favEntity.tvgId
                    )
                    orphanChannel.isFavorite = true
                    // The type is stored as the enum constant's name, for example "LIVE".
                    orphanChannel.type = ChannelClassifier.getChannelType(orphanChannel).name
                    channels.add(orphanChannel)
                }

                // Delete old channels and insert new ones
                dao.deleteChannelsByPlaylist(playlistId)
                dao.insertChannels(channels)

                // Save the file checksum and HTTP headers for efficient future caching
                val editor = prefs.edit()
                // Preferences change only after the rows are written, so a failure earlier leaves
                // the previous checksum and validators in place.
                if (currentSha256.isNotEmpty()) {
                    editor.putString("playlist_sha256_$playlistId", currentSha256)
                }
                if (etag.isNotEmpty()) {
                    editor.putString("playlist_etag_$playlistId", etag)
                } else {
                    editor.remove("playlist_etag_$playlistId")
                }
                if (lastModified.isNotEmpty()) {
                    editor.putString("playlist_last_modified_$playlistId", lastModified)
                } else {
                    editor.remove("playlist_last_modified_$playlistId")
                }
                editor.apply()
            }
        } finally {
            // Closing the response releases its connection, even when the body was never read.
            response?.close()
            // Always delete the temporary playlist file
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    // Last Channel Watched persistence with URL hash and global fallback keys
    suspend fun saveLastChannel(playlistId: Int, channelName: String, channelUrl: String) = withContext(Dispatchers.IO) {
        // Writes the same pair under three key sets: global, playlist URL hash and playlist id.
        // getLastLiveChannel reads them starting with the URL hash, then the id, then the global
        // set.
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        
        // 1. Save to global fallback keys so it is always available
        editor.putString("last_channel_name_global", channelName)
        editor.putString("last_channel_url_global", channelUrl)
        
        // 2. Save to persistent URL-based keys (hashCode of the playlist URL)
        val playlist = dao.getPlaylistById(playlistId)
        if (playlist != null && !playlist.url.isNullOrEmpty()) {
            // Equal URLs give equal hashCode values, so this key still matches after a delete and
            // re-add that gives the playlist a new id.
            val urlHash = playlist.url.hashCode().toString()
            editor.putString("last_channel_name_url_$urlHash", channelName)
            editor.putString("last_channel_url_url_$urlHash", channelUrl)
        }
        
        // 3. Save to traditional playlist-based keys
        editor.putString("last_channel_name_$playlistId", channelName)
        editor.putString("last_channel_url_$playlistId", channelUrl)
        // apply stores the values in memory at once and writes them to disk asynchronously.
        editor.apply()
    }

    /**
     * Takes the saved pair from the first key set that holds either value, then searches only this
     * playlist's live channels. The order is the trimmed case-insensitive name, then the
     * normalized name, then the cleaned URL. It returns null when nothing is saved or no live
     * channel exists.
     */
    suspend fun getLastLiveChannel(playlistId: Int): Channel? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        
        val playlist = dao.getPlaylistById(playlistId)
        var savedName = ""
        var savedUrl = ""
        
        // 1. Try persistent URL-based hash key
        if (playlist != null && !playlist.url.isNullOrEmpty()) {
            val urlHash = playlist.url.hashCode().toString()
            savedName = prefs.getString("last_channel_name_url_$urlHash", "") ?: ""
            savedUrl = prefs.getString("last_channel_url_url_$urlHash", "") ?: ""
        }
        
        // 2. Try traditional playlist-based keys
        if (savedName.isEmpty() && savedUrl.isEmpty()) {
            // A key set counts as found when either value is non-empty, so a saved name with an
            // empty URL stops the fallback there.
            savedName = prefs.getString("last_channel_name_$playlistId", "") ?: ""
            savedUrl = prefs.getString("last_channel_url_$playlistId", "") ?: ""
        }
        
        // 3. Try global fallback keys
        if (savedName.isEmpty() && savedUrl.isEmpty()) {
            savedName = prefs.getString("last_channel_name_global", "") ?: ""
            savedUrl = prefs.getString("last_channel_url_global", "") ?: ""
        }
        
        if (savedName.isEmpty() && savedUrl.isEmpty()) return@withContext null
        
        val channels = dao.getChannelsByPlaylistSync(playlistId)
        val liveChannels = channels.filter { ChannelClassifier.getChannelType(it) == ChannelType.LIVE }
        if (liveChannels.isEmpty()) return@withContext null
        
        // Search by exact channel name first
        var match = liveChannels.firstOrNull { it.name.trim().equals(savedName.trim(), ignoreCase = true) }
        
        // Fallback: match by normalized name
        if (match == null && savedName.isNotEmpty()) {
            // For example, a saved " bbc one " already matches "BBC One" in the first step,
            // because both sides are trimmed and case is ignored.
            val cleanSavedName = MediaIdentityHelper.normalize(savedName)
            match = liveChannels.firstOrNull { MediaIdentityHelper.normalize(it.name) == cleanSavedName }
        }
        
        // Fallback: Clean URL matching if names don't match exactly
        if (match == null && savedUrl.isNotEmpty()) {
            val cleanSavedUrl = MediaIdentityHelper.cleanUrl(savedUrl)
            // Reached only when neither name step matched, for example after a channel was renamed
            // in the list.
            match = liveChannels.firstOrNull { MediaIdentityHelper.cleanUrl(it.url) == cleanSavedUrl }
        }
        
        return@withContext match
    }

    // --- EPG Management ---
    fun getEpgUrl(): String {
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        // An empty string means no EPG source is set, and refreshEpg returns at once for it.
        return prefs.getString("epg_url", "") ?: ""
    }

    fun saveEpgUrl(url: String) {
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("epg_url", url).apply()
    }

    // --- View Mode Configuration ---
    fun getViewMode(): String {
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        // Falls back to "auto" when no mode has been saved.
        return prefs.getString("view_mode", "auto") ?: "auto"
    }

    fun saveViewMode(mode: String) {
        val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("view_mode", mode).apply()
    }

    /**
     * Opens either the HTTP body stream or the local file and parses it in full. The EPG table is
     * replaced only when at least one program comes back, so an empty result keeps the old
     * schedule. No validators or checksum are used, so each call downloads and parses again.
     */
    suspend fun refreshEpg() = withContext(Dispatchers.IO) {
        val url = getEpgUrl()
        if (url.isEmpty()) return@withContext
        
        val inputStream = if (url.startsWith("http://") || url.startsWith("https://")) {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw Exception("Error al descargar EPG XMLTV: ${response.message}")
            }
            response.body?.byteStream() ?: throw Exception("El cuerpo de la respuesta es nulo")
        } else {
            // Local file path
            java.io.File(url).let {
                if (it.exists()) it.inputStream()
                else throw Exception("El archivo EPG local no existe: $url")
            }
        }

        // use closes the stream when parsing ends or throws.
        inputStream.use { stream ->
            val programs = EpgParser.parse(stream)
            if (programs.isNotEmpty()) {
                // Delete outdated EPG programs before inserting the new ones
                dao.clearAllEpg()
                dao.insertEpgPrograms(programs)
            }
        }
    }

    /**
     * A null or empty tvg id returns null without a query. Otherwise the DAO gets the current time
     * in epoch milliseconds.
     */
    suspend fun getCurrentProgram(channelTvgId: String?): EpgProgram? = withContext(Dispatchers.IO) {
        if (channelTvgId.isNullOrEmpty()) return@withContext null
        val now = System.currentTimeMillis()
        dao.getCurrentProgram(channelTvgId, now)
    }

    /**
     * Same guard as getCurrentProgram, and the DAO gets the same epoch-millisecond time.
     */
    suspend fun getNextProgram(channelTvgId: String?): EpgProgram? = withContext(Dispatchers.IO) {
        if (channelTvgId.isNullOrEmpty()) return@withContext null
        val now = System.currentTimeMillis()
        dao.getNextProgram(channelTvgId, now)
    }
}
