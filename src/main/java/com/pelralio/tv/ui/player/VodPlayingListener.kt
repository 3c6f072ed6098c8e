/*
 * Returns a Player.Listener that writes each onIsPlayingChanged value into isPlayingVod; it acts
 * only once added to a player.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

private fun VodPlayingListener(isPlayingVod: MutableState<Boolean>): Player.Listener {
    return object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            isPlayingVod.value = isPlaying
        }
    }
}
