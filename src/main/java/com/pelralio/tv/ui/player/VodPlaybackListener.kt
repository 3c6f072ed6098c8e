/*
 * Copies the player's isPlaying flag into Compose state each time the player reports a change.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class VodPlaybackListener(
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlayingChanged: Boolean) {
        isPlaying.value = isPlayingChanged
    }
}
