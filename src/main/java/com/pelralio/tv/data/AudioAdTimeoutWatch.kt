package com.pelralio.tv.data

import android.util.Log

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Watchdog que espera un máximo de 15 segundos a que el audio esté listo.
 */
internal suspend fun audioAdTimeoutWatch(
    player: ExoPlayer,
    ad: AdvertisingConfig,
    listenerRef: Ref.ObjectRef<Player.Listener?>,
    repetition: Int
) {
    // The first READY cancels this job, so the check below runs only when loading stalls.
    delay(15000L)
    // Both conditions are needed: another path may already have cleared the flag, and READY means
    // loading did succeed.
    if (PublicidadController.isAudioPlaying && player.playbackState != Player.STATE_READY) {
        Log.e("PublicidadController", "Tiempo de espera agotado al conectar/cargar el audio publicitario: ${ad.mediaUrl}")
        // The listener is removed first, so stop() does not reach it.
        listenerRef.element?.let { player.removeListener(it) }
        player.stop()
        PublicidadController.isAudioPlaying = false

        // The event is reported before handleAdError takes over the failed ad.
        PublicidadController.reportEvent(ad, "error", "Timeout de carga de audio (15s)", repetition)
        PublicidadController.handleAdError(ad)
    }
}
