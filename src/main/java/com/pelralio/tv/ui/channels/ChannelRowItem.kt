/*
 * Draws one row of the channel grid from lists of channels that are already split into rows. Each
 * channel becomes an equal-weight cell with a play handler and a favorite-toggle handler, and both
 * handlers are remembered against their inputs so recomposition reuses them. A short row is padded
 * with spacers so its cells line up with the full rows.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.data.Channel

internal class ChannelRowItem(
    private val items: List<List<Channel>>,
    private val columnCount: Int,
    private val onChannelClick: (NavKey) -> Unit,
    private val playlistId: Int,
    private val viewModel: ChannelsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowItems = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each cell has weight 1f, so with columnCount 4 every cell gets a quarter of the row
            // width left after spacing.
            for (ch in rowItems) {
                Box(Modifier.weight(1f)) {
                    MovieGridItem(
                        channel = ch,
                        onClick = remember(onChannelClick, ch, playlistId) {
                            ChannelsPlayChannel(onChannelClick, ch, playlistId)
                        },
                        onToggleFavorite = remember(viewModel, ch) { ChannelsToggleFavorite(viewModel, ch) }
                    )
                }
            }
            // Fill an incomplete last row so every cell keeps the same width
            val emptySlots = (columnCount - rowItems.size)
            // Example: columnCount 4 with 3 channels gives one spacer. A row with more channels
            // than columnCount gives a negative count, so no spacer is added.
            if (emptySlots > 0) repeat(emptySlots) { Spacer(Modifier.weight(1f)) }
        }
    }
}
