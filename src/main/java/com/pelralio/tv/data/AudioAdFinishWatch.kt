package com.pelralio.tv.data

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Watchdog que para el audio tras la duración configurada.
 */
internal suspend fun audioAdFinishWatch(
    ad: AdvertisingConfig,
    listenerRef: Ref.ObjectRef<Player.Listener?>,
    player: ExoPlayer,
    repetition: Int
) {
    // displaySeconds in milliseconds, with a floor of 1 s, as for video.
    val durationMs = (ad.displaySeconds * 1000L).coerceAtLeast(1000L)
    // displaySeconds 30 waits 30000 ms; 0 or a negative value waits the 1000 ms floor.
    delay(durationMs)
    // Skipped when something else has already cleared the playing flag, so the repetition is not
    // finished twice.
    if (PublicidadController.isAudioPlaying) {
        // The listener is removed before stop(), so it does not react to the state change that
        // stop() causes.
        listenerRef.element?.let { player.removeListener(it) }
        player.stop()
        PublicidadController.isAudioPlaying = false
        PublicidadController.onRepetitionFinished(ad, repetition)
    }
}
