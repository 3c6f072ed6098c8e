/*
 * Runs radio playback as a foreground media service whose notification mirrors the player state
 * and sends its buttons back into the service. Callers use the companion helpers to send action
 * intents. onStartCommand keeps the latest title and subtitle from extras, acts on
 * RadioPlayerManager, then redraws through showForegroundNotification. Each redraw posts the
 * notification at once, then launches a coroutine in serviceScope that loads the station logo and
 * reposts; logoJob keeps only the latest load alive. Channels are created in onCreate before any
 * post, and exit, task removal and destroy tear things down.
 */
package com.pelralio.tv.ui.radio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.media3.session.MediaStyleNotificationHelper

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.pelralio.tv.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RadioPlaybackService : Service() {

    /**
     * Main dispatcher so notification reposts run on the main thread; SupervisorJob keeps one
     * failed child from cancelling the scope for later logo loads. The scope is cancelled in
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        // Actions handled by onStartCommand; only ACTION_ENTER_BACKGROUND redraws on the
        // high-importance channel.
        const val ACTION_START = "com.pelralio.tv.ACTION_START"
        const val ACTION_PLAY_PAUSE = "com.pelralio.tv.ACTION_PLAY_PAUSE"
        const val ACTION_STOP = "com.pelralio.tv.ACTION_STOP"
        const val ACTION_EXIT = "com.pelralio.tv.ACTION_EXIT"
        const val ACTION_ENTER_BACKGROUND = "com.pelralio.tv.ACTION_ENTER_BACKGROUND"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_SUBTITLE = "extra_subtitle"

        // Both channels post under the same NOTIFICATION_ID, so every post replaces the single
        // notification instead of adding one.
        private const val CHANNEL_ID_LOW = "radio_playback_channel_low"
        private const val CHANNEL_ID_HIGH = "radio_playback_channel_high"
        private const val NOTIFICATION_ID = 1001

        // From Android O, startForegroundService obliges the service to call startForeground soon
        // after; ACTION_START does that through showForegroundNotification.
        fun startService(context: Context, title: String, subtitle: String) {
            val intent = Intent(context, RadioPlaybackService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SUBTITLE, subtitle)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        // Sends no toggle extra, so it never flips playback: true redraws as playing, false
        // redraws using RadioPlayerManager.isPlaying. Uses plain startService, not
        // startForegroundService.
        fun updateServiceNotification(context: Context, isPlaying: Boolean) {
            val intent = Intent(context, RadioPlaybackService::class.java).apply {
                action = if (isPlaying) ACTION_START else ACTION_PLAY_PAUSE
            }
            context.startService(intent)
        }

        // Exit goes through an intent so the service itself releases the player and removes its
        // notification.
        fun stopService(context: Context) {
            val intent = Intent(context, RadioPlaybackService::class.java).apply {
                action = ACTION_EXIT
            }
            context.startService(intent)
        }
    }

    /** The logo load of the latest redraw; an older one would repost its stale notification. */
    private var logoJob: Job? = null
    /**
     * Play/pause, stop and background intents carry no extras, so redraws reuse these stored
     * values; empty strings fall back to the default texts in the notification.
     */
    private var currentTitle: String = ""
    private var currentSubtitle: String = ""

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or null action does nothing. START_STICKY asks the system to recreate the
        // service after it is killed, and such a restart may deliver a null intent.
        val action = intent?.action ?: return START_STICKY
        
        // Toma título y subtítulo del intent si vienen incluidos
        intent.getStringExtra(EXTRA_TITLE)?.let { currentTitle = it }
        intent.getStringExtra(EXTRA_SUBTITLE)?.let { currentSubtitle = it }

        when (action) {
            ACTION_START -> {
                showForegroundNotification(isPlaying = true, isHighPriority = false)
            }
            ACTION_PLAY_PAUSE -> {
                // Only the notification button's intent carries the toggle extra; that path calls
                // togglePlayPause and redraws nothing here. Without it, as from
                // updateServiceNotification(false), it only redraws from the current player state.
                if (intent.hasExtra("toggle")) {
                    RadioPlayerManager.togglePlayPause(this)
                } else {
                    showForegroundNotification(isPlaying = RadioPlayerManager.isPlaying, isHighPriority = false)
                }
            }
            ACTION_STOP -> {
                RadioPlayerManager.stopRadio(this)
                // Redrawing as not playing makes the notification dismissable, because setOngoing
                // follows isPlaying.
                showForegroundNotification(isPlaying = false, isHighPriority = false)
            }
            ACTION_EXIT -> {
                RadioPlayerManager.release(this)
                // Leaves foreground and removes the notification in one step, then stops the
                // service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_ENTER_BACKGROUND -> {
                showForegroundNotification(isPlaying = RadioPlayerManager.isPlaying, isHighPriority = true)
            }
        }
        return START_STICKY
    }

    /**
     * Vibrates once for 300 ms when a vibrator exists, using the effect API from O and the older
     * duration call before it; any exception is logged, not thrown.
     */
    private fun triggerVibration() {
        try {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(300)
                }
            }
        } catch (e: Exception) {
            Log.e("RadioPlaybackService", "Error al intentar vibrar el dispositivo: ${e.message}")
        }
    }

    /**
     * Rebuilds the whole notification each call, taking state only from the arguments,
     * currentTitle, currentSubtitle and RadioPlayerManager.
     */
    private fun showForegroundNotification(isPlaying: Boolean, isHighPriority: Boolean = false) {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_UPDATE_CURRENT refreshes extras on a matching existing PendingIntent;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val openAppPending = PendingIntent.getActivity(
            this, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val playPauseIntent = Intent(this, RadioPlaybackService::class.java).apply {
            action = ACTION_PLAY_PAUSE
            putExtra("toggle", true)
        }
        val playPausePending = PendingIntent.getService(
            this, 1, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, RadioPlaybackService::class.java).apply { action = ACTION_STOP }
        val stopPending = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val exitIntent = Intent(this, RadioPlaybackService::class.java).apply { action = ACTION_EXIT }
        val exitPending = PendingIntent.getService(this, 3, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Icon and label show what the button will do: pause while playing, play otherwise.
        val playPauseIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playPauseLabel = if (isPlaying) "Pausar" else "Reproducir"

        val currentSession = RadioPlayerManager.getSession(this)
        // Example: ACTION_ENTER_BACKGROUND gives the high channel, PRIORITY_HIGH and
        // setOnlyAlertOnce(false), so the post alerts again as a heads-up; every other action uses
        // the low channel and alerts only the first time.
        val channelId = if (isHighPriority) CHANNEL_ID_HIGH else CHANNEL_ID_LOW
        val priority = if (isHighPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(if (currentTitle.isEmpty()) "Radio Online" else currentTitle)
            .setContentText(if (currentSubtitle.isEmpty()) "Transmitiendo en vivo..." else currentSubtitle)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openAppPending)
            .setOngoing(isPlaying)
            .setPriority(priority)
            .setOnlyAlertOnce(!isHighPriority)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(playPauseIcon, playPauseLabel, playPausePending)
            .addAction(android.R.drawable.ic_delete, "Detener", stopPending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Salir", exitPending)

        // Compact view indices 0, 1 and 2 refer to the three addAction calls in order: play/pause,
        // stop, exit. The session passed in ties the notification to the player's media session.
        @Suppress("DEPRECATION")
        val mediaStyle = MediaStyleNotificationHelper.MediaStyle(currentSession)
            .setShowActionsInCompactView(0, 1, 2)

        notificationBuilder.setStyle(mediaStyle)

        // 1. Montamos la notificación y pasamos el servicio a primer plano
        val finalNotification = notificationBuilder.build()

        // From Q, startForeground is given the media-playback service type; earlier versions take
        // no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, finalNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, finalNotification)
        }

        // 2. Cargamos el logo de forma asíncrona en segundo plano sin bloquear el servicio
        val logoUrl = RadioPlayerManager.currentRadio?.logo
        // The cancel runs even when the new URL is empty, so a station without a logo never
        // receives the previous station's logo.
        logoJob?.cancel()
        if (!logoUrl.isNullOrEmpty()) {
            logoJob = serviceScope.launch {
                // The load runs on IO; an exception or non-success result yields null, and the
                // notification then stays without a large icon.
                val logoBmp: Bitmap? = withContext(Dispatchers.IO) {
                    try {
                        val loader = Coil.imageLoader(this@RadioPlaybackService)
                        val req = ImageRequest.Builder(this@RadioPlaybackService)
                            .data(logoUrl)
                            .setHeader("User-Agent", "Mozilla/5.0")
                            .build()
                        (loader.execute(req) as? SuccessResult)?.drawable?.toBitmap()
                    } catch (_: Exception) { null }
                }

                if (logoBmp != null) {
                    // Reuses this call's builder, so the repost keeps its channel, actions and
                    // texts and only adds the logo. It uses notify, since the service is already
                    // in foreground.
                    val updatedNotif = notificationBuilder.setLargeIcon(logoBmp).build()
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(NOTIFICATION_ID, updatedNotif)
                }
            }
        }
    }

    /**
     * Binding is refused; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannels() {
        // Channels exist only from O; earlier versions rely on the builder's priority. Creating an
        // existing channel again keeps any importance the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // 1. Canal silencioso para los controles de reproducción
            val lowChannel = NotificationChannel(
                CHANNEL_ID_LOW,
                "Reproducción Silenciosa de Radio Online",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Controles de reproducción multimedia silenciosos"
                setShowBadge(false)
            }
            nm.createNotificationChannel(lowChannel)

            // 2. Canal de importancia ALTA para notificaciones emergentes, banners (Heads-Up) y vibración
            val highChannel = NotificationChannel(
                CHANNEL_ID_HIGH,
                "Alertas en Segundo Plano de Radio Online",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Muestra la notificación flotante al enviar la app a segundo plano"
                setShowBadge(true)
                enableVibration(true)
            }
            nm.createNotificationChannel(highChannel)
        }
    }

    /**
     * Swiping the app away from recents tears down the same way as ACTION_EXIT.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        RadioPlayerManager.release(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Cancelling the scope stops any pending logo load, so it cannot post after the service is
     * gone.
     */
    override fun onDestroy() {
        // Cancelamos las corrutinas en segundo plano
        serviceScope.cancel()
        super.onDestroy()
    }
}
