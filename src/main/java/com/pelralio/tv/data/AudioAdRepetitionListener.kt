package com.pelralio.tv.data

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * Listener para manejar el ciclo de vida de reproducción de un audio publicitario.
 */
class AudioAdRepetitionListener(
    private val listenerRef: Ref.ObjectRef<Player.Listener?>,
    private val ad: AdvertisingConfig,
    private val repetition: Int,
    private val player: ExoPlayer
) : Player.Listener {

    /**
     * STATE_READY can fire more than once, for example after buffering, and each time it restarts
     * the duration watchdog from zero.
     */
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // El audio de publicidad inició su reproducción real.
                // Iniciamos el Watchdog para terminar el audio después de los segundos configurados.
                PublicidadController.adTimerJob?.cancel()
                // Reusing adTimerJob means this replaces the load-timeout watchdog started at
                // launch, so only one watchdog runs per repetition.
                PublicidadController.adTimerJob = PublicidadController.scope.launch {
                    audioAdFinishWatch(ad, listenerRef, player, repetition)
                }
            }
            Player.STATE_ENDED -> {
                // El audio de publicidad terminó de forma natural
                PublicidadController.adTimerJob?.cancel()
                // The ref holds this same listener, so it unregisters itself and no later state
                // change or error reaches it.
                listenerRef.element?.let { player.removeListener(it) }
                PublicidadController.isAudioPlaying = false
                PublicidadController.onRepetitionFinished(ad, repetition)
            }
        }
    }

    /**
     * On error the watchdog is cancelled before reporting, so neither the timeout nor the finish
     * path can also report this repetition.
     */
    override fun onPlayerError(error: PlaybackException) {
        PublicidadController.adTimerJob?.cancel()
        listenerRef.element?.let { player.removeListener(it) }
        PublicidadController.isAudioPlaying = false

        Log.e("PublicidadController", "Error en reproducción de audio de publicidad: ${error.message}")
        PublicidadController.reportEvent(ad, "error", "Error en reproducción: ${error.message}", repetition)
        PublicidadController.handleAdError(ad)
    }
}
