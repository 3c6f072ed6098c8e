/*
 * Builds a DisposableEffectResult whose dispose removes the given listener from the ExoPlayer, so
 * that listener stops receiving player events afterwards.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private fun PlayerScreenDisposeEffect(exoPlayer: ExoPlayer, listener: Player.Listener): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            exoPlayer.removeListener(listener)
        }
    }
