/*
 * Derives a content type from the playlist name and uses it to filter both the group list and the
 * channel list loaded from the repository. The channel list is re-queried whenever selectGroup
 * changes the selected group, starting from "Todas". Toggling a favorite updates the channel in
 * memory first and writes it to the repository afterwards.
 */
package com.pelralio.tv.ui.channels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.ChannelType
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.launch

class ChannelsViewModel(
    private val repository: DataRepository,
    val playlistId: Int,
    val showFavoritesOnly: Boolean,
    val playlistName: String
) : ViewModel() {

    /**
     * Branches are checked in order and the first match wins, so "Live Shows" becomes SERIES, not
     * LIVE. A name that matches nothing gives null, which is passed to the repository as is.
     */
    val targetType: ChannelType? = when {
        playlistName.contains("película", ignoreCase = true) ||
        playlistName.contains("peliculas", ignoreCase = true) ||
        playlistName.contains("movie", ignoreCase = true) -> ChannelType.MOVIE
        playlistName.contains("serie", ignoreCase = true) ||
        playlistName.contains("show", ignoreCase = true) -> ChannelType.SERIES
        playlistName.contains("tv en vivo", ignoreCase = true) ||
        playlistName.contains("live", ignoreCase = true) -> ChannelType.LIVE
        else -> null
    }

    // Obtener grupos de la playlist filtrados por tipo
    val groups: LiveData<List<String>> = repository.getGroupsForPlaylistAndType(playlistId, targetType)

    // Grupo seleccionado actualmente
    private val _selectedGroup = MutableLiveData<String>("Todas")
    val selectedGroup: LiveData<String> get() = _selectedGroup

    // Canales del grupo seleccionado filtrados por tipo, o favoritos de la playlist
    val channels: LiveData<List<Channel>> = _selectedGroup.switchMap { group ->
        if (group == "Favoritos" || showFavoritesOnly) {
            // The favorites query ignores both the group and targetType, and showFavoritesOnly
            // forces it for every group.
            repository.getFavoritesForPlaylist(playlistId)
        } else if (group == "Todos" || group == "Todas") {
            repository.getChannelsForPlaylistAndType(playlistId, targetType)
        } else {
            // Any other value is taken as a real group name.
            repository.getChannelsByGroupAndType(playlistId, group, targetType)
        }
    }

    fun selectGroup(group: String) {
        _selectedGroup.value = group
    }

    fun toggleFavorite(channel: Channel) {
        val newFavStatus = !channel.isFavorite
        // Mutating the object before the write lets the UI show the new state without waiting for
        // the coroutine.
        channel.isFavorite = newFavStatus // actualización visual instantánea
        // The launched write is tied to viewModelScope, so it is cancelled if the ViewModel is
        // cleared first.
        viewModelScope.launch {
            repository.updateFavorite(channel.id, newFavStatus)
        }
    }
}
