/*
 * Persists the inverse of a channel's current favorite flag through the repository from a launched
 * coroutine, without changing the in-memory channel or signalling any observer.
 */
package com.pelralio.tv.ui.player

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles the favorite state of [channel] via the repository.
 */
internal class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val repository: DataRepository,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.updateFavorite(channel.id, !channel.isFavorite)
        }
    }
}
