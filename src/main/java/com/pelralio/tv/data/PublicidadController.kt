/*
 * Keeps one process-wide advertising player and its Compose state, and reports each ad's lifecycle
 * to a remote endpoint. initialize stores the application context and builds a shared ExoPlayer
 * once. It then subscribes to three flows of EstadoTiempoRealManager, so incoming ads reach
 * processIncomingAd. That method interrupts any current ad, prepares the media on the IO
 * dispatcher, and then either plays the ad at once or parks it in a preload job. Video, audio and
 * image ads run repetition by repetition through onRepetitionFinished until completeActiveAd.
 * Closing, completing and interrupting share one teardown: stop the player, clear the flags,
 * report the event, record the key, delete cached files and request a new check.
 */
package com.pelralio.tv.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Process-wide singleton, so every screen that reads these Compose fields sees the same ad state.
 */
object PublicidadController {
    private val TAG = "PublicidadController"
    /**
     * Shared JSON content type; internal visibility lets other code in the module reach it.
     */
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private const val EVENTO_URL = "https://ads.example/api/publicidad/evento"

    /**
     * Built once when the object is first touched. If the configured builder throws, a default
     * OkHttpClient with default timeouts is used instead.
     */
    internal val client: OkHttpClient = buildOkHttpClient()

    private fun buildOkHttpClient(): OkHttpClient {
        return try {
            okhttp3.OkHttpClient.Builder()
                .connectTimeout(java.time.Duration.ofMillis(15000))
                .readTimeout(java.time.Duration.ofMillis(20000))
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        } catch (e: Exception) {
            okhttp3.OkHttpClient()
        }
    }
    /**
     * SupervisorJob keeps one failed child, such as a report or timer, from cancelling the flow
     * listeners. The Main dispatcher makes Compose state writes from these coroutines happen on
     * the main thread.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * Null until initialize runs; the video and audio play functions return without playing while
     * it is null.
     */
    var adPlayer: ExoPlayer? = null
        private set
    /**
     * Holds the application context rather than an Activity. While it is null, processIncomingAd,
     * reportEvent and the cache deletions return early.
     */
    internal var appContext: Context? = null

    // Estado Compose
    var activeAd by mutableStateOf<AdvertisingConfig?>(null)
    var isAdVisible by mutableStateOf(false)
    /**
     * Zero-based index of the repetition now playing, so it also counts the repetitions already
     * finished.
     */
    var currentRepetition by mutableIntStateOf(0)
    /**
     * Reset to displaySeconds at the start of each repetition; only the image timer in this file
     * counts it down.
     */
    var secondsRemaining by mutableIntStateOf(0)
    /**
     * True only while prepareAdResource runs inside processIncomingAd.
     */
    var isPreparingResource by mutableStateOf(false)
    var isVideoPlaying by mutableStateOf(false)
    var isAudioPlaying by mutableStateOf(false)

    /**
     * Countdown of the current image repetition; it is cancelled before a new one is launched, so
     * at most one ticks.
     */
    private var timerJob: Job? = null
    /**
     * Assigned outside this object, but cancelled here by every end path and by handleAdError.
     */
    internal var adTimerJob: Job? = null
    /**
     * Holds the startScheduledAd coroutine of a preloaded ad. A newer ad of either kind cancels
     * it.
     */
    private var preloadJob: Job? = null
    /**
     * Kept so that a later initialize call can cancel these listeners before relaunching them.
     */
    private var listenerJobs: List<Job> = emptyList()

    // Claves de publicidades finalizadas y momento en que terminaron
    private val finishedAdKeys = mutableSetOf<String>()
    /**
     * Ad key mapped to the epoch millis when it was closed, completed or interrupted.
     * finishedAdKeys gets closed, completed and errored ads, but not interrupted ones.
     */
    private val finishedScheduledAds = mutableMapOf<String, Long>()

    /**
     * Safe to call repeatedly: the player is created only on the first call, but the listeners are
     * cancelled and relaunched on every call.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        if (adPlayer == null) {
            try {
                // Separate client for fetching media, with a 15 s connect timeout and a 20 s read
                // timeout, following both plain and cross-protocol redirects.
                val okHttpClientEngine = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(java.time.Duration.ofMillis(15000))
                    .readTimeout(java.time.Duration.ofMillis(20000))
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build()
    
                val userAgentForVps = "VLC/3.0.18 LibVLC/3.0.18"
                // DefaultDataSource serves file and content URIs itself and hands network URIs to
                // the OkHttp factory, which sends the given user agent.
                val dataSourceFactory = androidx.media3.datasource.DefaultDataSource.Factory(appContext!!,
                    androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(okHttpClientEngine).setUserAgent(userAgentForVps)
                )
                // Constant-bitrate seeking lets streams that have no seek index still be seeked by
                // assuming a fixed bitrate.
                val extractorsFactory = androidx.media3.extractor.DefaultExtractorsFactory()
                    .setConstantBitrateSeekingEnabled(true)
                val mediaSourceFactory = androidx.media3.exoplayer.source.DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
                // Extension decoders, when present, are chosen ahead of the platform decoders.
                val renderersFactory = androidx.media3.exoplayer.DefaultRenderersFactory(appContext!!)
                    .setExtensionRendererMode(androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()

                adPlayer = ExoPlayer.Builder(appContext!!)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setRenderersFactory(renderersFactory)
                    .build()
                adPlayer?.apply {
                    // Passing true makes the player manage audio focus itself, so it reacts when
                    // another app takes focus.
                    setAudioAttributes(audioAttributes, true)
                    volume = 1.0f
                    // Playback starts as soon as a prepared item is ready, without a separate play
                    // call.
                    playWhenReady = true
                    repeatMode = Player.REPEAT_MODE_OFF
                }
            } catch (e: Exception) {
                // Any failure while building the custom pipeline falls back to a default
                // ExoPlayer. That player keeps the same audio settings but lacks the OkHttp source
                // and user agent.
                e.printStackTrace()
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()
                adPlayer = ExoPlayer.Builder(appContext!!).build()
                adPlayer?.apply {
                    setAudioAttributes(audioAttributes, true)
                    volume = 1.0f
                    playWhenReady = true
                    repeatMode = Player.REPEAT_MODE_OFF
                }
            }
        }

        // A new onCreate replaces the listeners of the earlier one, so each ad is handled once
        listenerJobs.forEach { it.cancel() }

        // Observar actualizaciones en tiempo real
        val adJob = scope.launch {
            // collectLatest cancels processing of the previous ad if a newer one arrives while it
            // is still preparing. Null values are skipped.
            EstadoTiempoRealManager.pendingInstantAd.collectLatest { ad ->
                if (ad != null) {
                    processIncomingAd(ad)
                }
            }
        }

        // Escuchar tick cada minuto para publicidad programada
        val minuteJob = scope.launch {
            EstadoTiempoRealManager.minuteTick.collectLatest {
                // Checks run only while no ad is active or visible, so ticks during an ad trigger
                // nothing.
                if (activeAd == null && !isAdVisible) {
                    EstadoTiempoRealManager.triggerImmediateCheck()
                }
            }
        }

        // Escuchar tick cada segundo para precarga anticipada
        val secondJob = scope.launch {
            // Same guard as the minute listener; both ticks call the same trigger.
            EstadoTiempoRealManager.secondTick.collectLatest {
                if (activeAd == null && !isAdVisible) {
                    EstadoTiempoRealManager.triggerImmediateCheck()
                }
            }
        }
        listenerJobs = listOf(adJob, minuteJob, secondJob)
    }

    private fun getAdKey(ad: AdvertisingConfig): String {
        // The pair identifies one scheduled occurrence: commandId 12 with scheduleOccurrenceId 5
        // gives "12_5".
        return "${ad.commandId}_${ad.scheduleOccurrenceId}"
    }

    /**
     * Entry point for every non-null ad from the flow. Its result is either playback started now,
     * a pending preload job, or an error report.
     */
    private suspend fun processIncomingAd(ad: AdvertisingConfig) {
        val context = appContext ?: return
        val adKey = getAdKey(ad)

        // 1. Validar que no estemos mostrando exactamente esta misma publicidad
        if (activeAd?.let { getAdKey(it) } == adKey && isAdVisible) {
            return
        }

        // 2. Interrumpir publicidad activa si es diferente
        if (activeAd != null) {
            // Any other current ad ends as "interrupted" before the new one is prepared.
            interruptActiveAd()
        }

        Log.d(TAG, "Nueva publicidad recibida: $adKey, tipo_disparador=${ad.triggerType}, mediaType=${ad.mediaType}")
        reportEvent(ad, "received")

        isPreparingResource = true
        // Suspends on the IO dispatcher. If a newer emission cancels it here, the next call sets
        // the flag again.
        val success = prepareAdResource(ad)
        isPreparingResource = false

        // On failure nothing plays; an "error" event with a fixed message is sent.
        if (!success) {
            Log.e(TAG, "Error al preparar el recurso para la publicidad $adKey")
            reportEvent(ad, "error", "No se pudo descargar o preparar el recurso")
            activeAd = null
            return
        }

        // Si es precarga anticipada, guardar el job pero no mostrarlo aún
        if (ad.isPreload) {
            preloadJob?.cancel()
            // Launched in scope rather than in the collector, so later emissions do not cancel it;
            // only the preloadJob cancel calls do.
            preloadJob = scope.launch {
                startScheduledAd(ad)
            }
        } else {
            // Ejecutar de inmediato
            preloadJob?.cancel()
            // Set before playback because the end paths and reportEvent calls read activeAd.
            activeAd = ad
            startAdPlayback(ad)
        }
    }

    /**
     * Runs preloadAdResource on the IO dispatcher and returns its Boolean to processIncomingAd.
     */
    private suspend fun prepareAdResource(ad: AdvertisingConfig): Boolean = withContext(Dispatchers.IO) {
        preloadAdResource(ad)
    }

    /**
     * Any mediaType other than "video" or "audio" is shown as an image with a countdown. "started"
     * goes out with repetitionsCompleted at its default of 0.
     */
    internal fun startAdPlayback(ad: AdvertisingConfig) {
        isAdVisible = true
        currentRepetition = 0
        secondsRemaining = ad.displaySeconds

        // Reportar inicio
        reportEvent(ad, "started")

        if (ad.mediaType == "video") {
            playVideoAdRepetition(ad, 0)
        } else if (ad.mediaType == "audio") {
            playAudioAdRepetition(ad, 0)
        } else {
            startImageAdTimer(ad, 0)
        }
    }

    /**
     * With displaySeconds 5 there are five 1-second delays and then onRepetitionFinished. A value
     * of 0 or below finishes at once. Cancelling timerJob stops it before it can finish.
     */
    private fun startImageAdTimer(ad: AdvertisingConfig, repetition: Int) {
        timerJob?.cancel()
        currentRepetition = repetition
        secondsRemaining = ad.displaySeconds
        timerJob = scope.launch {
            while (secondsRemaining > 0) {
                delay(1000)
                secondsRemaining--
            }
            onRepetitionFinished(ad, repetition)
        }
    }

    /**
     * The playback coroutine is not stored in a job field. Any exception from the body goes
     * through handleAdError.
     */
    private fun playVideoAdRepetition(ad: AdvertisingConfig, repetition: Int) {
        val player = adPlayer ?: return
        currentRepetition = repetition
        secondsRemaining = ad.displaySeconds
        isVideoPlaying = true
        
        scope.launch {
            try {
                playVideoAdRepetitionBody(player, ad, repetition)
            } catch (e: Exception) {
                e.printStackTrace()
                handleAdError(ad)
            }
        }
    }

    /**
     * Same as the video path, but it sets isAudioPlaying and delegates to the audio body.
     */
    private fun playAudioAdRepetition(ad: AdvertisingConfig, repetition: Int) {
        val player = adPlayer ?: return
        currentRepetition = repetition
        secondsRemaining = ad.displaySeconds
        isAudioPlaying = true
        
        scope.launch {
            try {
                playAudioAdRepetitionBody(player, ad, repetition)
            } catch (e: Exception) {
                e.printStackTrace()
                handleAdError(ad)
            }
        }
    }

    /**
     * With repeatCount 3: finishing repetition 0 starts 1, finishing 1 starts 2, and finishing 2
     * completes the ad. A repeatCount of 0 or 1 completes after the first repetition.
     */
    internal fun onRepetitionFinished(ad: AdvertisingConfig, repetition: Int) {
        val nextRepetition = repetition + 1
        if (nextRepetition < ad.repeatCount) {
            // Reportar inicio de la siguiente repetición
            reportEvent(ad, "started", repetitionsCompleted = nextRepetition)
            if (ad.mediaType == "video") {
                playVideoAdRepetition(ad, nextRepetition)
            } else if (ad.mediaType == "audio") {
                playAudioAdRepetition(ad, nextRepetition)
            } else {
                startImageAdTimer(ad, nextRepetition)
            }
        } else {
            // Completada
            completeActiveAd()
        }
    }

    /**
     * A fixed file name in cacheDir means one cached video at a time. Every end path deletes both
     * files whatever the ad's type, and the result is only logged.
     */
    private fun deleteCachedVideo() {
        val context = appContext ?: return
        try {
            val file = java.io.File(context.cacheDir, "ad_cache_video.mp4")
            if (file.exists()) {
                val deleted = file.delete()
                Log.d(TAG, "Archivo de video publicitario local eliminado: $deleted")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error al eliminar el archivo temporal de publicidad de video: ${e.message}")
        }
    }

    private fun deleteCachedAudio() {
        val context = appContext ?: return
        try {
            val file = java.io.File(context.cacheDir, "ad_cache_audio.mp3")
            if (file.exists()) {
                val deleted = file.delete()
                Log.d(TAG, "Archivo de audio publicitario local eliminado: $deleted")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error al eliminar el archivo temporal de publicidad de audio: ${e.message}")
        }
    }

    /**
     * Does nothing without an active ad. It reports currentRepetition, the number of fully
     * finished repetitions: closing during the second one reports 1.
     */
    fun closeActiveAdByUser() {
        val ad = activeAd ?: return
        val adKey = getAdKey(ad)
        Log.d(TAG, "Publicidad cerrada por el usuario: $adKey")
        
        timerJob?.cancel()
        adTimerJob?.cancel()
        preloadJob?.cancel()
        
        adPlayer?.apply {
            stop()
            clearMediaItems()
        }
        isVideoPlaying = false
        isAudioPlaying = false
        isAdVisible = false
        
        reportEvent(ad, "closed", repetitionsCompleted = currentRepetition)
        finishedAdKeys.add(adKey)
        finishedScheduledAds[adKey] = System.currentTimeMillis()
        activeAd = null
        deleteCachedVideo()
        deleteCachedAudio()
        // Asks for a check right away, so a pending ad need not wait for the next tick.
        EstadoTiempoRealManager.triggerImmediateCheck()
    }

    /**
     * Reports repeatCount as completed, whatever repetition actually ended.
     */
    private fun completeActiveAd() {
        val ad = activeAd ?: return
        val adKey = getAdKey(ad)
        Log.d(TAG, "Publicidad completada: $adKey")
        
        timerJob?.cancel()
        adTimerJob?.cancel()
        preloadJob?.cancel()
        
        adPlayer?.apply {
            stop()
            clearMediaItems()
        }
        isVideoPlaying = false
        isAudioPlaying = false
        isAdVisible = false
        
        reportEvent(ad, "completed", repetitionsCompleted = ad.repeatCount)
        finishedAdKeys.add(adKey)
        finishedScheduledAds[adKey] = System.currentTimeMillis()
        activeAd = null
        deleteCachedVideo()
        deleteCachedAudio()
        EstadoTiempoRealManager.triggerImmediateCheck()
    }

    /**
     * Public and also used by processIncomingAd. It records the key only in finishedScheduledAds,
     * not in finishedAdKeys.
     */
    fun interruptActiveAd() {
        val ad = activeAd ?: return
        val adKey = getAdKey(ad)
        Log.d(TAG, "Publicidad interrumpida: $adKey")
        
        timerJob?.cancel()
        adTimerJob?.cancel()
        preloadJob?.cancel()
        
        adPlayer?.apply {
            stop()
            clearMediaItems()
        }
        isVideoPlaying = false
        isAudioPlaying = false
        isAdVisible = false
        
        reportEvent(ad, "interrupted", repetitionsCompleted = currentRepetition)
        finishedScheduledAds[adKey] = System.currentTimeMillis()
        activeAd = null
        deleteCachedVideo()
        deleteCachedAudio()
        EstadoTiempoRealManager.triggerImmediateCheck()
    }

    /**
     * Unlike the other end paths, it sends no event, leaves preloadJob running, keeps the media
     * items and requests no new check. It records the key only in finishedAdKeys.
     */
    internal fun handleAdError(ad: AdvertisingConfig) {
        timerJob?.cancel()
        adTimerJob?.cancel()
        adPlayer?.stop()
        isVideoPlaying = false
        isAudioPlaying = false
        isAdVisible = false
        finishedAdKeys.add(getAdKey(ad))
        activeAd = null
        deleteCachedVideo()
        deleteCachedAudio()
    }

    /**
     * Builds the body on the caller's thread and sends it on the IO dispatcher. A failed send is
     * printed and dropped. "received" and other unmapped events are sent unchanged as the estado
     * value.
     */
    internal fun reportEvent(ad: AdvertisingConfig, event: String, errorMessage: String? = null, repetitionsCompleted: Int = 0) {
        val context = appContext ?: return
        val remoteManager = RemoteActivationManager(context)
        val installationUuid = remoteManager.getUuid()

        val estadoStr = when (event) {
            "started" -> "Iniciada"
            "completed" -> "Finalizada"
            "closed" -> "Cerrada"
            "interrupted" -> "Interrumpida"
            "error" -> "Error"
            else -> event
        }

        // Registrar la ubicación activa en el momento en que se reporta el evento
        val locationStr = EstadoTiempoRealManager.currentActivityState

        // The location is read when the event is built, not when the request is sent.
        val bodyJson = JSONObject().apply {
            put("schedule_occurrence_id", ad.scheduleOccurrenceId)
            put("uuid_instalacion", installationUuid)
            put("estado", estadoStr)
            put("repeticiones_completadas", repetitionsCompleted)
            put("ubicacion_impacto", locationStr)
            if (errorMessage != null) {
                put("mensaje_error", errorMessage)
            }
        }

        scope.launch(Dispatchers.IO) {
            try {
                sendEventReport(bodyJson)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the milliseconds until the given time. Empty, unparseable and past times, and any
     * time at or before the epoch, all give 0.
     */
    internal fun calculateDelayMs(isoStr: String): Long {
        if (isoStr.isEmpty()) return 0L
        return try {
            val formattedIso = isoStr.replace("Z", "+00:00")
            val dtMillis = try {
                val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US)
                // "Z" has become "+00:00". The first 19 characters are kept, leading fractional
                // seconds are dropped from the rest, and colons are removed, so ".123+02:00"
                // becomes "+0200" for pattern Z. Shorter strings throw here and move on to the
                // fallback.
                format.parse(formattedIso.substring(0, 19) + formattedIso.substring(19).replace(Regex("^\\.\\d+"), "").replace(":", ""))?.time ?: 0L
            } catch (e: Exception) {
                try {
                    // The fallback pattern expects a space separator and parses in the device's
                    // default time zone.
                    val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    format.parse(isoStr)?.time ?: 0L
                } catch (e: Exception) {
                    0L
                }
            }
            
            if (dtMillis > 0L) {
                val now = System.currentTimeMillis()
                (dtMillis - now).coerceAtLeast(0L)
            } else {
                0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }
}
