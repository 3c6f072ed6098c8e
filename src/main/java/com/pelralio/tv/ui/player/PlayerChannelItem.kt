/*
 * Draws one channel cell of the player grid as a MovieGridItem. A tap selects the channel through
 * the shared list and index states, and a long press toggles it as a favorite through the
 * repository on the given scope.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.ui.channels.MovieGridItem

import kotlinx.coroutines.CoroutineScope

// Contenido de cada canal en la cuadrícula del reproductor.
internal class PlayerChannelItem(
    private val items: List<Channel>,
    private val coroutineScope: CoroutineScope,
    private val repository: DataRepository,
    private val channelsState: MutableState<List<Channel>>,
    private val currentChannelIndexState: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val channel = items[index]
        // Only the channel is a key here, so the action is rebuilt when the cell shows another
        // channel but not when the state holders change.
        val onClick = remember(channel) {
            ChannelSelectAction(channelsState, channel, currentChannelIndexState)
        }
        val onLongClick = remember(coroutineScope, repository, channel) {
            FavoriteToggleAction(coroutineScope, repository, channel)
        }
        MovieGridItem(
            channel,
            onClick,
            onLongClick
        )
    }
}
