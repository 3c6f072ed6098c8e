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
 * Reproduce una sola repetición de la campaña publicitaria en vídeo utilizando Media3 ExoPlayer
 */
internal fun playVideoAdRepetitionBody(player: ExoPlayer, ad: AdvertisingConfig, repetition: Int) {
    try {
        player.stop()
        player.clearMediaItems()

        var sanitizedUrl = ad.mediaUrl.trim()
        try {
            sanitizedUrl = sanitizedUrl.replace(" ", "%20")
        } catch (e: Exception) {}

        // Verificar si existe caché local
        val cacheFile = File(PublicidadController.appContext!!.cacheDir, "ad_cache_video.mp4")

        // HLS is always streamed. The MIME type is given explicitly so the HLS source is chosen
        // even without an .m3u8 extension.
        val mediaItem = if (sanitizedUrl.contains(".m3u8", ignoreCase = true)) {
            MediaItem.Builder().setUri(sanitizedUrl).setMimeType("application/x-mpegURL").build()
        } else if (cacheFile.exists() && cacheFile.length() > 50000) {
            MediaItem.fromUri(Uri.fromFile(cacheFile))
        } else {
            MediaItem.fromUri(sanitizedUrl)
        }

        player.setMediaItem(mediaItem)
        // ExoPlayer se configura directamente en modo reproducción
        player.volume = 1.0f
        player.playWhenReady = true
        player.prepare()
        player.play()

        // Watchdog de tiempo de espera de carga (15 s)
        val listenerRef = Ref.ObjectRef<Player.Listener?>()
        // The load-timeout job shares adTimerJob with the finish watchdog. The first READY
        // cancels this job and replaces it.
        PublicidadController.adTimerJob?.cancel()
        PublicidadController.adTimerJob = PublicidadController.scope.launch {
            videoAdTimeoutWatch(player, sanitizedUrl, listenerRef, ad, repetition)
        }

        // The listener gets the same ref the watchdog holds, and the ref is filled before
        // addListener.
        val listener = VideoAdRepetitionListener(listenerRef, ad, repetition, player)
        listenerRef.element = listener
        player.addListener(listener)
    } catch (e: Exception) {
        PublicidadController.adTimerJob?.cancel()
        PublicidadController.isVideoPlaying = false
        Log.e("PublicidadController", "Excepción al reproducir video de publicidad: ${e.message}")
        PublicidadController.reportEvent(ad, "error", "Excepción al iniciar: ${e.message}", repetition)
        PublicidadController.handleAdError(ad)
    }
}
