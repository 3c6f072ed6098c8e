/*
 * Builds a Media3 Player.Listener that mirrors each isPlaying change into the given state, so
 * readers recompose on play or pause.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

private fun PortraitVodPlayingListener(isPlayingVodPortrait: MutableState<Boolean>): Player.Listener {
    return object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            isPlayingVodPortrait.value = isPlaying
        }
    }
}
