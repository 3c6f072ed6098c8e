/*
 * Refreshes a playlist through the repository, keeps the shared isUpdating flag raised for the
 * duration, and reports the outcome with a toast.
 */
package com.pelralio.tv.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.Playlist

internal suspend fun refreshPlaylistAndNotify(
    repository: DataRepository,
    playlist: Playlist,
    context: Context,
    isUpdating: MutableState<Boolean>,
) {
    // Raised before the call so anything observing the state sees the update for the whole
    // refresh.
    isUpdating.value = true
    try {
        repository.refreshPlaylist(playlist.id, true)
        Toast.makeText(context, "Lista actualizada correctamente", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Any Exception is caught and shown to the user with its message, so a failed refresh does
        // not reach the caller.
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Cleared however the refresh ends, so the flag never stays stuck at true.
        isUpdating.value = false
    }
}
