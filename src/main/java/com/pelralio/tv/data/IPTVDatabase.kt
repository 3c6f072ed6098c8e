/*
 * Declares the Room schema access for playlists, channels, favorites and guide programs, and the
 * one database that serves them. Each list query comes in two forms: a LiveData form that re-emits
 * whenever its table changes, for the screens, and a plain blocking form with the Sync suffix for
 * one-shot reads. Channel filters by kind compare the stored type string against a ChannelType
 * name, and the helper functions supply those names. getDatabase builds the database once per
 * process on the application context, and every DAO call goes through that instance.
 */
package com.pelralio.tv.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Transaction

/**
 * An abstract class rather than an interface, so that concrete functions with bodies, such as
 * deletePlaylist and the type helpers, sit beside the abstract queries that Room implements.
 */
@Dao
abstract class IPTVDao {
    @Query("SELECT * FROM playlists ORDER BY id")
    abstract fun getAllPlaylists(): LiveData<List<Playlist>>

    /**
     * The blocking copy; the builder below does not allow main-thread queries, so Room rejects
     * this call on the main thread.
     */
    @Query("SELECT * FROM playlists ORDER BY id")
    abstract fun getAllPlaylistsSync(): List<Playlist>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM playlists WHERE id = :playlistId")
    abstract fun getPlaylistById(playlistId: Int): Playlist?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPlaylist(playlist: Playlist): Long

    /**
     * Room matches the row to delete by primary key only, so only the id of the passed Playlist
     * matters.
     */
    @Delete
    abstract fun deletePlaylistRow(playlist: Playlist)

    /** A playlist's channels go with it. */
    @Transaction
    open fun deletePlaylist(playlist: Playlist) {
        // Channels go first, inside the same transaction: no foreign key ties them to the
        // playlist, so they would otherwise remain, and a failure in either step rolls both back.
        deleteChannelsByPlaylist(playlist.id)
        deletePlaylistRow(playlist)
    }

    /**
     * Touches only the playlists table; channel rows stay until deleteAllChannels runs.
     */
    @Query("DELETE FROM playlists")
    abstract fun deleteAllPlaylists()

    /**
     * Uses the default ABORT strategy: channels with id 0 get new ids, but a repeated id throws.
     */
    @Insert
    abstract fun insertChannels(channels: List<Channel>)

    /**
     * Returns null when the channel no longer exists.
     */
    @Query("SELECT * FROM channels WHERE id = :channelId")
    abstract fun getChannelById(channelId: Int): Channel?

    @Query("SELECT * FROM channels WHERE playlistId = :playlistId ORDER BY id")
    abstract fun getChannelsByPlaylist(playlistId: Int): LiveData<List<Channel>>

    /**
     * The blocking form of the query above, with the same order by id.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId ORDER BY id")
    abstract fun getChannelsByPlaylistSync(playlistId: Int): List<Channel>

    /**
     * The group name must match exactly, including case.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND groupName = :groupName ORDER BY id")
    abstract fun getChannelsByGroup(playlistId: Int, groupName: String): LiveData<List<Channel>>

    /**
     * GROUP BY gives one row per group, and ORDER BY MIN(id) puts each group where its first
     * channel was inserted: ids 1 "News", 2 "Sports", 3 "News" give ["News", "Sports"].
     */
    @Query("SELECT groupName FROM channels WHERE playlistId = :playlistId GROUP BY groupName ORDER BY MIN(id)")
    abstract fun getGroupsForPlaylist(playlistId: Int): LiveData<List<String>>

    /**
     * The same group order, limited to channels whose stored type equals the given string.
     */
    @Query("SELECT groupName FROM channels WHERE playlistId = :playlistId AND type = :type GROUP BY groupName ORDER BY MIN(id)")
    abstract fun getGroupsByType(playlistId: Int, type: String): LiveData<List<String>>

    /**
     * The type string must be one of the ChannelType names, as the helpers below pass it.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND type = :type ORDER BY id")
    abstract fun getChannelsByType(playlistId: Int, type: String): LiveData<List<Channel>>

    /**
     * All three filters must match; an unknown group or type yields an empty list.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND groupName = :groupName AND type = :type ORDER BY id")
    abstract fun getChannelsByGroupAndType(playlistId: Int, groupName: String, type: String): LiveData<List<Channel>>

    /**
     * These helpers are neither abstract nor open, so Room leaves them as written; each one only
     * fixes the type argument of a query above.
     */
    fun getLiveGroups(playlistId: Int) = getGroupsByType(playlistId, ChannelType.LIVE.name)
    fun getMovieGroups(playlistId: Int) = getGroupsByType(playlistId, ChannelType.MOVIE.name)
    fun getSeriesGroups(playlistId: Int) = getGroupsByType(playlistId, ChannelType.SERIES.name)
    fun getLive(playlistId: Int) = getChannelsByType(playlistId, ChannelType.LIVE.name)
    fun getMovies(playlistId: Int) = getChannelsByType(playlistId, ChannelType.MOVIE.name)
    fun getSeries(playlistId: Int) = getChannelsByType(playlistId, ChannelType.SERIES.name)
    fun getLiveByGroup(playlistId: Int, groupName: String) = getChannelsByGroupAndType(playlistId, groupName, ChannelType.LIVE.name)
    fun getMoviesByGroup(playlistId: Int, groupName: String) = getChannelsByGroupAndType(playlistId, groupName, ChannelType.MOVIE.name)
    fun getSeriesByGroup(playlistId: Int, groupName: String) = getChannelsByGroupAndType(playlistId, groupName, ChannelType.SERIES.name)

    /**
     * Covers every playlist, in insertion order.
     */
    @Query("SELECT * FROM channels WHERE isFavorite = 1 ORDER BY id")
    abstract fun getFavorites(): LiveData<List<Channel>>

    /**
     * The same favorites, restricted to one playlist.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isFavorite = 1 ORDER BY id")
    abstract fun getFavoritesByPlaylist(playlistId: Int): LiveData<List<Channel>>

    /**
     * SQLite stores Boolean as 0 or 1, which is why the favorite queries compare with 1; this
     * changes only the channels table, not the favorites table.
     */
    @Query("UPDATE channels SET isFavorite = :isFavorite WHERE id = :channelId")
    abstract fun updateFavoriteStatus(channelId: Int, isFavorite: Boolean)

    /**
     * Also called by deletePlaylist, inside its transaction.
     */
    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    abstract fun deleteChannelsByPlaylist(playlistId: Int)

    /**
     * Leaves playlists and favorites as they are.
     */
    @Query("DELETE FROM channels")
    abstract fun deleteAllChannels()

    /**
     * REPLACE overwrites a row with the same favoriteKey, so marking the same item twice keeps one
     * entry holding the newest values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertFavorite(favorite: FavoriteItem)

    /**
     * Does nothing when no row has that key.
     */
    @Query("DELETE FROM favorites WHERE favoriteKey = :favoriteKey")
    abstract fun deleteFavoriteByKey(favoriteKey: String)

    /**
     * Returns the favorites in no declared order.
     */
    @Query("SELECT * FROM favorites")
    abstract fun getAllFavoritesSync(): List<FavoriteItem>

    /**
     * Plain insert; the ids are generated for new rows.
     */
    @Insert
    abstract fun insertEpgPrograms(programs: List<EpgProgram>)

    /**
     * Empties the whole guide for every channel.
     */
    @Query("DELETE FROM epg_programs")
    abstract fun clearAllEpg()

    /**
     * The interval is half-open: a program ending exactly at now is not current, and one starting
     * at now is. When programs overlap, the latest start wins: with A from 10:00 to 11:00, B from
     * 10:30 to 11:30 and now at 10:45, the result is B.
     */
    @Query("SELECT * FROM epg_programs WHERE channelTvgId = :tvgId AND startTime <= :now AND endTime > :now ORDER BY startTime DESC LIMIT 1")
    abstract fun getCurrentProgram(tvgId: String, now: Long): EpgProgram?

    @Query("SELECT * FROM epg_programs WHERE channelTvgId = :tvgId AND startTime > :now ORDER BY startTime LIMIT 1")
    abstract fun getNextProgram(tvgId: String, now: Long): EpgProgram?
}

/**
 * Schema version 1 with no migrations given; Room refuses to open a database whose schema no
 * longer matches the declared version.
 */
@Database(entities = [Playlist::class, Channel::class, FavoriteItem::class, EpgProgram::class], version = 1, exportSchema = false)
abstract class IPTVDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of the DAO.
     */
    abstract fun iptvDao(): IPTVDao

    /**
     * Holds the single shared instance.
     */
    companion object {
        @Volatile
        private var INSTANCE: IPTVDatabase? = null

        /**
         * Double-checked: the fast path reads without a lock, and the second check inside
         * synchronized stops two threads that raced past the first check from building two
         * databases.
         */
        fun getDatabase(context: Context): IPTVDatabase = INSTANCE ?: synchronized(this) {
            // The application context is used so that no Activity passed in is held for the life
            // of the process.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, IPTVDatabase::class.java, "iptv_database")
                .build().also { INSTANCE = it }
        }
    }
}
