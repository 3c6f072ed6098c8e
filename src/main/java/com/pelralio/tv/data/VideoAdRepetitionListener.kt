/*
 * Tracks player state for one video repetition. On READY it replaces the shared adTimerJob with
 * the finish watchdog. On a natural end or an error it cancels that job, detaches itself through
 * listenerRef and clears isVideoPlaying before handing control back to the controller.
 */
package com.pelralio.tv.data

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * Listener para manejar el ciclo de vida de reproducción de un video publicitario.
 */
class VideoAdRepetitionListener(
    private val listenerRef: Ref.ObjectRef<Player.Listener?>,
    private val ad: AdvertisingConfig,
    private val repetition: Int,
    private val player: ExoPlayer
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // Cancelling first stops the load timeout. If READY arrives again, for example
                // after rebuffering, the finish timer restarts from the full duration.
                PublicidadController.adTimerJob?.cancel()
                PublicidadController.adTimerJob = PublicidadController.scope.launch {
                    videoAdFinishWatch(ad, listenerRef, player, repetition)
                }
            }
            Player.STATE_ENDED -> {
                // Cancelling the job keeps the finish watchdog from calling onRepetitionFinished a
                // second time for this repetition.
                PublicidadController.adTimerJob?.cancel()
                listenerRef.element?.let { player.removeListener(it) }
                PublicidadController.isVideoPlaying = false
                PublicidadController.onRepetitionFinished(ad, repetition)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        PublicidadController.adTimerJob?.cancel()
        listenerRef.element?.let { player.removeListener(it) }
        PublicidadController.isVideoPlaying = false

        Log.e("PublicidadController", "Error en reproducción de video de publicidad: ${error.message}")
        PublicidadController.reportEvent(ad, "error", "Error en reproducción: ${error.message}", repetition)
        PublicidadController.handleAdError(ad)
    }
}
