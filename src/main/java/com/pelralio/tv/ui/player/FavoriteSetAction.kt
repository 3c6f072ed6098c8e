package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Inverte o status de favorito do canal e o grava no repositório.
 */
class FavoriteSetAction(
    private val isItemFav: Boolean,
    private val channel: Channel,
    private val scope: CoroutineScope,
    private val repository: DataRepository,
    private val favoriteVersion: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        // The new value is based on isItemFav as given at construction, not on channel.isFavorite.
        val novoFav = !isItemFav
        // The in-memory channel changes at once, and the version tells the screen to re-read it:
        // the reloaded list equals the changed one, so it alone would not. The write follows later.
        channel.isFavorite = novoFav
        favoriteVersion.value = favoriteVersion.value + 1
        scope.launch {
            repository.updateFavorite(channel.id, novoFav)
        }
    }

}
