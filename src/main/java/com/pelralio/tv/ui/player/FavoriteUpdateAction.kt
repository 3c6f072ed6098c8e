/*
 * Flips a channel's favorite flag in memory, persists it through the repository in a launched
 * coroutine, then bumps a version counter.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles [channel]'s favorite state through the repository and bumps [favoriteVersion]
 * once the update has completed.
 */
internal class FavoriteUpdateAction(
    private val scope: CoroutineScope,
    private val channel: Channel,
    private val repository: DataRepository,
    private val favoriteVersion: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val newVal = !channel.isFavorite
            channel.isFavorite = newVal
            repository.updateFavorite(channel.id, newVal)
            // Runs only after updateFavorite returns, so state readers keyed on this counter
            // recompose once the write has been issued.
            favoriteVersion.value = favoriteVersion.value + 1
        }
    }
}
