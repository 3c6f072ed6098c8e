/*
 * Waits the ad's configured display time. If the video is still flagged as playing, it detaches
 * the listener, stops the player and reports the repetition finished.
 */
package com.pelralio.tv.data

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Watchdog que para el vídeo tras la duración configurada.
 */
internal suspend fun videoAdFinishWatch(
    ad: AdvertisingConfig,
    listenerRef: Ref.ObjectRef<Player.Listener?>,
    player: ExoPlayer,
    repetition: Int
) {
    // A display time of 0 or less is raised to a 1000 ms floor, while 5 seconds waits 5000 ms.
    val durationMs = (ad.displaySeconds * 1000L).coerceAtLeast(1000L)
    delay(durationMs)
    if (PublicidadController.isVideoPlaying) {
        listenerRef.element?.let { player.removeListener(it) }
        player.stop()
        PublicidadController.isVideoPlaying = false
        PublicidadController.onRepetitionFinished(ad, repetition)
    }
}
