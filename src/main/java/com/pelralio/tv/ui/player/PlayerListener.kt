/*
 * Media3 player listener that copies playback state into shared Compose state and hands errors to
 * triggerAutoRetry. The buffering and playing flags follow each callback. Reaching READY clears
 * the error flag, retry count and reconnecting flag, and cancels any pending retry job. An error
 * first clears buffering, then passes the shared state, channel, player and callbacks to
 * triggerAutoRetry.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.pelralio.tv.data.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Listener buffering/error dan auto-retry.
 */
internal class PlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val autoReconnecting: MutableState<Boolean>,
    private val retryJob: MutableState<Job?>,
    private val isPlaybackActive: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val currentChannel: Channel,
    private val exoPlayer: ExoPlayer,
    private val buildMediaItem: (Channel) -> MediaItem,
    private val playIfStarted: () -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than BUFFERING, including READY, ENDED or IDLE, clears the flag.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) {
            // Reset error state saat berhasil play
            hasError.value = false
            retryCount.value = 0
            autoReconnecting.value = false
            // Skipped when no retry job is stored.
            retryJob.value?.cancel()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlaybackActive.value = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        triggerAutoRetry(
            scope = scope,
            autoReconnecting = autoReconnecting,
            hasError = hasError,
            errorMessage = errorMessage,
            retryJob = retryJob,
            currentChannel = currentChannel,
            isBuffering = isBuffering,
            exoPlayer = exoPlayer,
            buildMediaItem = buildMediaItem,
            playIfStarted = playIfStarted
        )
    }
}
