package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.Channel

/**
 * Makes [channel] the current channel by looking up its position in the channel list by id.
 */
internal class ChannelSelectAction(
    private val channels: MutableState<List<Channel>>,
    private val channel: Channel,
    private val currentChannelIndex: MutableState<Int>,
) : () -> Unit {
    /**
     * The lookup is by id, not by reference, so a reloaded list with new channel objects still
     * matches.
     */
    override fun invoke() {
        val index = channels.value.indexOfFirst { it.id == channel.id }
        // A channel missing from the current list leaves the index untouched instead of storing
        // -1.
        if (index != -1) currentChannelIndex.value = index
    }
}
