/*
 * Click callback that hands a Player key, built from one channel's id and a playlist id, to the
 * handler.
 */
package com.pelralio.tv.ui.channels

import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.Player
import com.pelralio.tv.data.Channel

class ChannelsPlayChannel(
    private val onChannelClick: (NavKey) -> Unit,
    private val channel: Channel,
    private val playlistId: Int
) : () -> Unit {
    override fun invoke() { onChannelClick(Player(channel.id, playlistId)) }
}
