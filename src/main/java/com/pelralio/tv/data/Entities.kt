package com.pelralio.tv.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An id of 0 counts as unset, so Room assigns the next id on insert.
 */
@Entity(tableName = "playlists")
data class Playlist(
    var name: String,
    val url: String,
    @PrimaryKey(autoGenerate = true) val id: Int = 0
)

/** type holds ChannelType.name, set from ChannelClassifier when the list is parsed. */
@Entity(tableName = "channels", indices = [Index("playlistId")])
data class Channel(
    val playlistId: Int,
    val name: String,
    val url: String,
    val groupName: String,
    val logoUrl: String?,
    val tvgId: String?,
    var type: String = ChannelType.LIVE.name,
    var isFavorite: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Int = 0
)

/** A favorite kept by stable identity, so it outlives the channel rows of a refreshed list. */
@Entity(tableName = "favorites")
data class FavoriteItem(
    @PrimaryKey val favoriteKey: String,
    val type: String,
    val name: String,
    val groupName: String?,
    val logoUrl: String?,
    var url: String,
    val tvgId: String?,
    var isAvailable: Boolean = true,
    /** The playlist, by URL, that the favorite was marked in: a refresh of it keeps it as a placeholder. */
    val playlistUrl: String? = null
)

/**
 * Indexed on channelTvgId, which both guide lookups filter on. startTime and endTime are compared
 * with one shared now value, so both must use the same unit.
 */
@Entity(tableName = "epg_programs", indices = [Index("channelTvgId")])
data class EpgProgram(
    val channelTvgId: String?,
    var title: String,
    var description: String,
    val startTime: Long,
    val endTime: Long,
    @PrimaryKey(autoGenerate = true) val id: Int = 0
)
