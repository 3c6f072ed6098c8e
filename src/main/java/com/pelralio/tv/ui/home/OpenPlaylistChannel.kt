/*
 * Chooses the screen a playlist opens on. If the repository yields a channel, the player opens on
 * it; otherwise the playlist's live channel list opens.
 */
package com.pelralio.tv.ui.home

import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.Channels
import com.pelralio.tv.Player
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.Playlist

internal suspend fun openPlaylistChannel(
    repository: DataRepository,
    playlist: Playlist,
    onNavigate: (NavKey) -> Unit,
) {
    // Resume the last watched live channel, otherwise start with the first one.
    val lastChannel = repository.getLastLiveChannel(playlist.id)
        ?: repository.getFirstLiveChannel(playlist.id)

    // Only when both repository lookups return null does the channel list open.
    if (lastChannel != null) {
        onNavigate(Player(lastChannel.id, playlist.id))
    } else {
        onNavigate(Channels(playlist.id, "TV en Vivo", false))
    }
}
