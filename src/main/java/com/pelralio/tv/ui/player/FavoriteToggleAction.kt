/*
 * Writes the opposite of the channel's favorite flag to the repository from a coroutine, without
 * itself changing channel.isFavorite.
 */
package com.pelralio.tv.ui.player

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Alterna a flag de favoritos do canal de forma assíncrona.
 */
class FavoriteToggleAction(
    private val scope: CoroutineScope,
    private val repository: DataRepository,
    private val channel: Channel
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // The flag is read when the coroutine body runs, not when invoke is called.
            repository.updateFavorite(channel.id, !channel.isFavorite)
        }
    }

}
