package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.Channel

/**
 * Sets the current channel index to the position of [channel] in the channel list,
 * if it is present there.
 */
private fun SelectChannelAction(
    channels: MutableState<List<Channel>>,
    channel: Channel,
    currentChannelIndex: MutableState<Int>
): () -> Unit =
    {
        val index = channels.value.indexOfFirst { it.id == channel.id }
        if (index != -1) {
            // Matched by id against the list at click time; a channel not in it leaves the index
            // unchanged rather than setting -1.
            currentChannelIndex.value = index
        }
    }
