package com.pelralio.tv.data

import coil.Coil
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Precarga el recurso de la publicidad (video, audio o imagen).
 * Si la descarga a caché falla se devuelve true para reproducir por streaming directo.
 */
internal suspend fun PublicidadController.preloadAdResource(ad: AdvertisingConfig): Boolean = withContext(Dispatchers.IO) {
    try {
        // Without an application context there is no cache directory, so false is returned and the
        // ad is not played.
        val ctx = appContext ?: return@withContext false
        val rawUrl = ad.mediaUrl.trim()
        // Only spaces are percent-encoded; every other character of the URL passes through
        // unchanged.
        val cleanUrl = try { rawUrl.replace(" ", "%20") } catch (e: Exception) { rawUrl }
        if (cleanUrl.isEmpty()) return@withContext false

        if (ad.mediaType == "video") {
            // Si es un m3u8 (HLS), lo pasamos directo sin descargar
            if (cleanUrl.contains(".m3u8", ignoreCase = true)) {
                // An HLS playlist points to separate segments, so it is played from its URL rather
                // than saved as a single file.
                return@withContext true
            }

            // Descargamos y cacheamos el video localmente en el directorio de caché
            val localFile = File(ctx.cacheDir, "ad_cache_video.mp4")
            return@withContext try {
                // The file name is fixed, so each video preload deletes and replaces the
                // previously cached ad video.
                if (localFile.exists()) {
                    localFile.delete()
                }
                val req = Request.Builder()
                    .url(cleanUrl)
                    .header("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
                    .build()
                client.newCall(req).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.let { body ->
                            localFile.outputStream().use { output ->
                                body.byteStream().use { input ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                }
                // True is returned whatever the HTTP status; a non-successful response leaves no
                // cached file and playback falls back to streaming.
                true
            } catch (e: Exception) {
                // A download cut short leaves no partial file for playback to take as the ad.
                localFile.delete()
                android.util.Log.w("PublicidadController", "No se pudo precargar el video publicitario: ${e.message}. Se intentará reproducir por streaming directo.")
                // Habilitamos la reproducción por streaming directo (streaming-on-the-fly)
                true
            }
        } else if (ad.mediaType == "audio") {
            val localFile = File(ctx.cacheDir, "ad_cache_audio.mp3")
            // Same fixed-name replacement as the video branch, using a separate file for audio.
            return@withContext try {
                if (localFile.exists()) {
                    localFile.delete()
                }
                val req = Request.Builder()
                    .url(cleanUrl)
                    .header("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
                    .build()
                client.newCall(req).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.let { body ->
                            localFile.outputStream().use { output ->
                                body.byteStream().use { input ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                }
                true
            } catch (e: Exception) {
                localFile.delete()
                android.util.Log.w("PublicidadController", "No se pudo precargar audio publicitario: ${e.message}. Se usará streaming.")
                // Habilitamos audio por streaming directo
                true
            }
        } else {
            // Precarga suave de imagen con Coil
            try {
                // Executing the request fills Coil's caches ahead of display; the result itself is
                // not inspected.
                val request = ImageRequest.Builder(ctx)
                    .data(cleanUrl)
                    .build()
                Coil.imageLoader(ctx).execute(request)
            } catch (e: Exception) {
                android.util.Log.w("PublicidadController", "Precarga suave de imagen publicitaria: ${e.message}")
            }
            // Images always report success, because a failed preload only means the image loads
            // when it is shown.
            return@withContext true
        }
    } catch (e: Exception) {
        // Any failure outside the inner handlers still returns true, so the ad can still be played
        // by streaming.
        e.printStackTrace()
        android.util.Log.e("PublicidadController", "Excepción en prepareAdResource: ${e.message}")
        // Aunque falle la precarga, permitimos reproducir por streaming
        return@withContext true
    }
}
