package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.pelralio.tv.data.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the error as a reconnection and, after 3 s, hands [currentChannel] to the player again.
 * The job is kept in [retryJob], so a ready state, a new error or leaving the player cancels it;
 * each new error starts one more attempt.
 */
internal fun triggerAutoRetry(
    scope: CoroutineScope,
    autoReconnecting: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    retryJob: MutableState<Job?>,
    currentChannel: Channel,
    isBuffering: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    buildMediaItem: (Channel) -> MediaItem,
    playIfStarted: () -> Unit
) {
    hasError.value = true
    autoReconnecting.value = true
    errorMessage.value = "Error de reproducción. Reconectando automáticamente..."
    // Only one attempt may be pending; a new error restarts the countdown instead of stacking.
    retryJob.value?.cancel()
    retryJob.value = scope.launch {
        delay(3000)
        isBuffering.value = true
        exoPlayer.setMediaItem(buildMediaItem(currentChannel))
        exoPlayer.prepare()
        playIfStarted()
    }
}
