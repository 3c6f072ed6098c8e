/*
 * Tears down an ExoPlayer when its Compose effect is disposed.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        try {
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This call is outside the try, so release still runs if stopping or clearing throws.
        exoPlayer.release()
    }
}
