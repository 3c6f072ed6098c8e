/*
 * Points the shared current-channel index at the given channel's position in the observed list,
 * matching by id.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.Channel

/**
 * Sincroniza o índice do canal atual com a posição do canal na lista.
 */
class ChannelIndexSync(
    private val channels: MutableState<List<Channel>>,
    private val channel: Channel,
    private val currentChannelIndex: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        // -1 means no match. With channels [A, B, C] and channel B, the loop stops at index 1.
        // With duplicate ids, the first match wins.
        var indexFound = -1
        var i = 0
        for (c in channels.value) {
            if (c.id == channel.id) {
                indexFound = i
                break
            }
            i++
        }
        // If the channel is absent or the list is empty, the index keeps its previous value
        // instead of becoming -1.
        if (indexFound != -1) {
            currentChannelIndex.value = indexFound
        }
    }

}
