/*
 * Renders one channel row of a lazy list as a focusable card. Focus drives the border and the
 * background, and the row for the current channel gets the primary container color. Back closes
 * the sidebar. A click switches playback by writing the channel's position in channelsState to
 * currentChannelIndexState. A long press toggles the favorite through the repository, on the given
 * scope. ChannelCardContent draws the inner content.
 */
package com.pelralio.tv.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.pelralio.tv.data.Channel
import com.pelralio.tv.data.DataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * items supplies this row's channel, but the click looks the same channel up by id in
 * channelsState, so the index it writes always refers to channelsState and not to items.
 */
@Composable
internal fun LazyItemScope.PlayerScreenItemContent(
    index: Int,
    items: List<Channel>,
    currentChannel: Channel?,
    scope: CoroutineScope,
    repository: DataRepository,
    showSidebarListState: MutableState<Boolean>,
    channelsState: MutableState<List<Channel>>,
    currentChannelIndexState: MutableState<Int>,
    favoriteIds: Set<Int>,
) {
    // index must lie within items, or this access throws.
    val channel = items[index]
    // Compares by id, so a null currentChannel marks no row as current.
    val isCurrentItem = currentChannel?.id == channel.id
    // Estado de enfoque propio de la tarjeta: colorea el borde y el fondo
    var isFocused by remember { mutableStateOf(false) }
    
    // The current-item color wins over focus: a focused current row keeps primaryContainer as its
    // background, though its border still turns primary.
    Card(
        modifier = Modifier.fillMaxWidth()
            .onFocusChanged { focusState -> isFocused = focusState.isFocused }
            .border(
                BorderStroke(
                    2.dp,
                    if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent
                ),
                CardDefaults.shape
            )
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Returning true consumes Back here, so it hides the sidebar instead of
                    // passing on to outer handlers.
                    showSidebarListState.value = false
                    true
                } else {
                    // Other keys, and the key-up of Back, are left unconsumed for other handlers.
                    false
                }
            }
            .combinedClickable(
                onLongClick = { scope.launch { repository.toggleFavorite(channel.id) } },
                onClick = {
                    val newIndex = channelsState.value.indexOfFirst { it.id == channel.id }
                    if (newIndex >= 0) currentChannelIndexState.value = newIndex
                }
            ),
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrentItem) MaterialTheme.colorScheme.primaryContainer
                           else if (isFocused) Color.DarkGray
                           else Color.Transparent
        )
    ) {
        ChannelCardContent(
            channel = channel, 
            isCurrentItem = isCurrentItem,
            favoriteIds = favoriteIds,
            scope = scope,
            repository = repository
        )
    }
}
