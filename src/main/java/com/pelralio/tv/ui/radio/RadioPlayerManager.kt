package com.pelralio.tv.ui.radio

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.pelralio.tv.data.AdvertisingConfig
import com.pelralio.tv.data.PublicidadController
import com.pelralio.tv.data.RadioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gestor centralizado del reproductor de Radio.
 * Controla el reproductor persistente, el estado de reproducción, pausa, detención
 * y la comunicación con el MediaSession y el Servicio en segundo plano.
 */
object RadioPlayerManager {
    private var exoPlayer: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    
    var currentRadio by mutableStateOf<RadioItem?>(null)
    var isPlaying by mutableStateOf(false)
    var isBuffering by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    private var retryJob: Job? = null
    /**
     * Main dispatcher, so retries touch the player on the same thread as the listener callbacks.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var isReleasing = false

    /**
     * Obtiene el reproductor ExoPlayer integrado de Media3, inicializado la primera vez que se solicita.
     */
    fun getPlayer(context: Context): ExoPlayer {
        if (exoPlayer == null) {
            // The application context is used so that the long-lived player does not hold on to an
            // Activity.
            exoPlayer = ExoPlayer.Builder(context.applicationContext).build().apply {
                playWhenReady = true
                addListener(playerListener)
            }
        }
        return exoPlayer!!
    }

    /**
     * Obtiene o crea la sesión de medios (MediaSession) vinculada al reproductor.
     */
    fun getSession(context: Context): MediaSession {
        val player = getPlayer(context)
        if (mediaSession == null) {
            mediaSession = MediaSession.Builder(context.applicationContext, player).build()
        }
        return mediaSession!!
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlay: Boolean) {
            isPlaying = isPlay
            if (isPlay) {
                errorMessage = null
                retryJob?.cancel()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            isBuffering = playbackState == Player.STATE_BUFFERING
            when (playbackState) {
                Player.STATE_READY -> {
                    errorMessage = null
                    retryJob?.cancel()
                }
                Player.STATE_ENDED -> {
                    isPlaying = false
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            isPlaying = false
            // Buffering stays true during retries so the UI shows loading instead of a stopped
            // state.
            isBuffering = true // Show buffering/loading UI while retrying
            Log.e("RadioPlayerManager", "Error en reproducción de radio: ${error.message}", error)
            errorMessage = "Reconectando automáticamente..."

            // Retry connection automatically every 3 seconds while the same radio is selected
            val radio = currentRadio ?: return
            // Only one retry loop may run; a new error restarts the countdown instead of stacking
            // loops.
            retryJob?.cancel()
            retryJob = scope.launch {
                // The loop never ends by itself. It stops only when the station changes, when the
                // radio is stopped, or when the listener cancels it once playback is ready or
                // playing again.
                while (true) {
                    // The radio is checked both before and after the wait, so choosing another
                    // station or releasing (which clears currentRadio) ends this loop within one
                    // cycle.
                    if (currentRadio != radio) {
                        break
                    }
                    delay(3000)
                    if (currentRadio != radio) {
                        break
                    }
                    try {
                        // Reset before re-preparing
                        exoPlayer?.stop()
                        exoPlayer?.clearMediaItems()
                        delay(300) // Short pause before re-preparing
                        exoPlayer?.setMediaItem(MediaItem.fromUri(radio.urlStream))
                        exoPlayer?.prepare()
                        exoPlayer?.play()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Indica si hay un anuncio visible de video o audio que bloquea la radio.
     */
    private fun shouldPauseForActiveAd(): Boolean {
        val activeAd: AdvertisingConfig? = PublicidadController.activeAd
        return PublicidadController.isAdVisible && activeAd != null &&
            (activeAd.mediaType == "video" || activeAd.mediaType == "audio")
    }

    /**
     * Inicia la reproducción de la radio.
     * Prepara el reproductor y enciende el servicio de sonido.
     */
    fun playRadio(context: Context, radio: RadioItem) {
        // While a video or audio ad is visible, the call is ignored and the current station stays
        // unchanged.
        if (shouldPauseForActiveAd()) return
        // The station is set before preparing, because the retry loop compares against this exact
        // instance.
        currentRadio = radio
        errorMessage = null
        val player = getPlayer(context)
        try {
            // Stopping and clearing first means the new stream replaces the old one instead of
            // being queued after it.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(radio.urlStream))
            player.prepare()
            player.play()
            // The session is created only after playback has been started on the shared player.
            getSession(context)
            // A station without a location is shown as "General" in the service notification.
            RadioPlaybackService.startService(context, radio.nombre, radio.ubicacion ?: "General")
        } catch (e: Exception) {
            Log.e("RadioPlayerManager", "Excepción al reproducir radio: ${e.message}", e)
            errorMessage = "No se pudo reproducir esta radio. Intenta nuevamente o selecciona otra emisora."
        }
    }

    /**
     * Pausa o reanuda la reproducción.
     */
    fun togglePlayPause(context: Context) {
        if (shouldPauseForActiveAd()) return
        // Without a player nothing has been played yet, so there is nothing to toggle.
        val player = exoPlayer ?: return
        if (player.isPlaying) {
            player.pause()
            RadioPlaybackService.updateServiceNotification(context, false)
        } else {
            player.play()
            RadioPlaybackService.updateServiceNotification(context, true)
        }
    }

    /**
     * Detiene la reproducción y actualiza la notificación del servicio.
     */
    fun stopRadio(context: Context) {
        retryJob?.cancel()
        exoPlayer?.stop()
        isPlaying = false
        isBuffering = false
        RadioPlaybackService.updateServiceNotification(context, false)
    }

    /**
     * Libera los recursos globales de memoria.
     */
    fun release(context: Context) {
        // This guards against re-entry if stopping the service calls release again while it is
        // running.
        if (isReleasing) return
        isReleasing = true
        try {
            // The listener is removed first so that releasing the player cannot fire callbacks
            // that would start a new retry.
            exoPlayer?.removeListener(playerListener)
            mediaSession?.release()
            mediaSession = null
            exoPlayer?.release()
            exoPlayer = null
            currentRadio = null
            isPlaying = false
            isBuffering = false
            try {
                val stopIntent = Intent(context, RadioPlaybackService::class.java)
                context.stopService(stopIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            isReleasing = false
        }
    }
}
