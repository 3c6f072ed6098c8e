/*
 * Resets the app to first-run state by deleting every playlist and channel, clearing the remote
 * activation state, and then opening config selection.
 */
package com.pelralio.tv.ui.playlists

import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.ConfigSelection
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

suspend fun clearPlaylistsAndNavigate(
    repository: DataRepository,
    remoteManager: RemoteActivationManager,
    onNavigate: (NavKey) -> Unit
) {
    repository.clearAllPlaylistsAndChannels()
    remoteManager.clearActivationState()
    onNavigate(ConfigSelection)
}
