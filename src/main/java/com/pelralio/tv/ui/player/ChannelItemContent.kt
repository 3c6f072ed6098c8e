/*
 * Draws one channel row of a lazy list: a vertical list entry and then a thin divider. The row is
 * active when its channel id matches the current channel's id. Its select and favorite handlers
 * are remembered, so recomposition does not rebuild them.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.ui.channels.ChannelListItemVertical

import kotlinx.coroutines.CoroutineScope

// Memoriza os handlers de seleção e de favorito de cada canal.
internal class ChannelItemContent(
    private val items: List<Channel>,
    private val currentChannel: Channel?,
    private val repository: DataRepository,
    private val scope: CoroutineScope,
    private val channels: MutableState<List<Channel>>,
    private val currentChannelIndex: MutableState<Int>,
    private val favoriteVersion: MutableState<Int>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A null current channel means no row is active, and the match is made by id, not by
        // object identity.
        val isActive = currentChannel != null && channel.id == currentChannel.id

        // The shared states are left out of the keys, so this handler is rebuilt only when the
        // channel changes.
        val onSelect = remember(channel) {
            ChannelSelectAction(channels, channel, currentChannelIndex)
        }
        // Inside this class, this.scope is the CoroutineScope field, not the LazyItemScope
        // parameter of the same name.
        val onFavorite = remember(this.scope, channel, repository) {
            FavoriteUpdateAction(this.scope, channel, repository, favoriteVersion)
        }

        // The number shown starts at one, so index 0 appears as 1.
        ChannelListItemVertical(
            index = index + 1,
            channel = channel,
            repository = repository,
            isActive = isActive,
            onSelect = onSelect,
            onFavorite = onFavorite
        )

        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF262938))
    }
}
