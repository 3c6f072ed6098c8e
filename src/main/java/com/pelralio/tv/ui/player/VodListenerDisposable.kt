/*
 * Removes the VOD playback listener from the player when the Compose effect is disposed.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VodListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VodPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
