package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

/**
 * Detaches the player listener and cancels any in-flight retry job when the TV player
 * DisposableEffect is disposed.
 */
internal class PlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val retryJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first so no callback can start a retry after the pending one is
        // cancelled.
        exoPlayer.removeListener(listener)
        // A null job means no retry is pending, and cancelling is skipped.
        retryJobState.value?.cancel()
    }
}
