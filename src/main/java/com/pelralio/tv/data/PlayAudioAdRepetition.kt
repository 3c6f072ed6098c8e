/*
 * Stops the shared player, picks a media source for one audio repetition and starts playback. It
 * then arms a load watchdog in the shared adTimerJob and attaches an AudioAdRepetitionListener
 * that finds itself again through listenerRef. Any exception cancels that job, clears
 * isAudioPlaying, reports the error and calls handleAdError.
 */
package com.pelralio.tv.data

import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * Reproduce una repetición de audio de la campaña publicitaria utilizando ExoPlayer de Media3.
 * La reproducción comienza inmediatamente, y el timer de duración controla su final.
 */
internal fun playAudioAdRepetitionBody(player: ExoPlayer, ad: AdvertisingConfig, repetition: Int) {
    try {
        // Clears whatever the player held from a previous repetition before the new item is
        // loaded.
        player.stop()
        player.clearMediaItems()

        var sanitizedUrl = ad.mediaUrl.trim()
        try {
            sanitizedUrl = sanitizedUrl.replace(" ", "%20")
        } catch (e: Exception) {}

        // Verificar si existe caché local
        val cacheFile = File(PublicidadController.appContext!!.cacheDir, "ad_cache_audio.mp3")

        // An HLS URL always streams with an explicit HLS MIME type, even if a cache file exists.
        // Otherwise a non-empty cache file wins over the URL. For example, a URL ending in .M3U8
        // is streamed, and an .mp3 URL with a 0-byte cache file is also streamed.
        val mediaItem = if (sanitizedUrl.contains(".m3u8", ignoreCase = true)) {
            MediaItem.Builder().setUri(sanitizedUrl).setMimeType("application/x-mpegURL").build()
        } else if (cacheFile.exists() && cacheFile.length() > 0) {
            MediaItem.Builder().setUri(Uri.fromFile(cacheFile)).build()
        } else {
            MediaItem.Builder().setUri(sanitizedUrl).build()
        }

        player.setMediaItem(mediaItem)
        player.volume = 1.0f
        player.playWhenReady = true
        player.prepare()
        player.play()

        // Timer de seguridad mientras el audio carga
        val listenerRef = Ref.ObjectRef<Player.Listener?>()
        // The load watchdog and the listener share adTimerJob, so launching here cancels any job
        // still left from a previous repetition.
        PublicidadController.adTimerJob?.cancel()
        PublicidadController.adTimerJob = PublicidadController.scope.launch {
            audioAdTimeoutWatch(player, ad, listenerRef, repetition)
        }

        val listener = AudioAdRepetitionListener(listenerRef, ad, repetition, player)
        // The element is set before addListener, so any later callback or watchdog that detaches
        // the listener finds it set.
        listenerRef.element = listener
        player.addListener(listener)
    } catch (e: Exception) {
        PublicidadController.adTimerJob?.cancel()
        PublicidadController.isAudioPlaying = false
        Log.e("PublicidadController", "Excepción al reproducir audio de publicidad: ${e.message}")
        PublicidadController.reportEvent(ad, "error", "Excepción al iniciar: ${e.message}", repetition)
        PublicidadController.handleAdError(ad)
    }
}
