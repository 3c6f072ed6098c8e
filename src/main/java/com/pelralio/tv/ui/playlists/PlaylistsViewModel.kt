/*
 * Exposes the repository's playlist LiveData and runs adds and deletes on viewModelScope, so
 * pending work is cancelled when the ViewModel is cleared.
 */
package com.pelralio.tv.ui.playlists

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.Playlist
import kotlinx.coroutines.launch

class PlaylistsViewModel(private val repository: DataRepository) : ViewModel() {

    val playlists: LiveData<List<Playlist>> = repository.playlists

    fun addPlaylist(name: String, url: String) {
        viewModelScope.launch {
            try {
                repository.addPlaylist(name, url)
            } catch (e: Exception) {
                // A failed add is only printed here; callers get no error signal back.
                e.printStackTrace()
            }
        }
    }

    fun deletePlaylist(playlist: Playlist) {
        viewModelScope.launch {
            repository.deletePlaylist(playlist)
        }
    }
}
