/*
 * Gives the video 15 seconds to reach READY. If it is still flagged as playing but not ready, it
 * detaches the listener, stops the player, reports a timeout and calls handleAdError.
 */
package com.pelralio.tv.data

import android.util.Log

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Watchdog que espera un máximo de 15 segundos a que el vídeo esté listo.
 */
internal suspend fun videoAdTimeoutWatch(
    player: ExoPlayer,
    sanitizedUrl: String,
    listenerRef: Ref.ObjectRef<Player.Listener?>,
    ad: AdvertisingConfig,
    repetition: Int
) {
    delay(15000L)
    // A false isVideoPlaying means another path already ended the ad, so it is not stopped or
    // reported twice.
    if (PublicidadController.isVideoPlaying && player.playbackState != Player.STATE_READY) {
        Log.e("PublicidadController", "Tiempo de espera agotado al conectar/cargar el video publicitario: $sanitizedUrl")
        listenerRef.element?.let { player.removeListener(it) }
        player.stop()
        PublicidadController.isVideoPlaying = false

        PublicidadController.reportEvent(ad, "error", "Timeout de carga de video (15s)", repetition)
        PublicidadController.handleAdError(ad)
    }
}
