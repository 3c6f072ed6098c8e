/*
 * Draws one row of a channel grid inside a lazy list. The entry at the given index is a list of
 * channels laid out for three columns. Each channel becomes a grid cell: a click passes the
 * channel's url to onChannelClick, and a long click asks the view model to toggle it as a
 * favorite.
 */
package com.pelralio.tv.ui.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelralio.tv.data.Channel

internal class ChannelRowContent(
    private val items: List<*>,
    private val onChannelClick: (String) -> Unit,
    private val playlistId: Int,
    private val viewModel: ChannelsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // The cast only checks that the entry is a List. An element that is not a Channel fails
        // later, when it is passed on as one.
        val rowItems = items[idx] as List<Channel>
        Row(
            modifier              = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Each cell and each filler spacer take weight 1. With two channels, the row splits
            // into three equal slots after the 8 dp gaps, and the last slot is empty.
            rowItems.forEach { ch ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    MovieGridItem(
                        channel        = ch,
                        onClick        = { onChannelClick(ch.url) },
                        onLongClick    = { viewModel.toggleFavorite(ch) },
                    )
                }
            }
            // Fill the unused slots so a short row keeps the three-column layout
            repeat(3 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
        }
    }
}
