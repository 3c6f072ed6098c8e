/*
 * Wipes the stored playlists and channels, then resets the saved activation state, then navigates
 * to ConfigSelection.
 */
package com.pelralio.tv.ui.playlists

import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.ConfigSelection
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

suspend fun clearLocalDataAndNavigate(
    repository: DataRepository, remoteManager: RemoteActivationManager, onNavigate: (NavKey) -> Unit
) {
    repository.clearAllPlaylistsAndChannels()
    remoteManager.clearActivationState()
    onNavigate(ConfigSelection)
}
