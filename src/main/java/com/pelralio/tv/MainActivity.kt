/*
 * Sets up the app's singletons and the remote control service, configures Coil image loading, and
 * hosts the Compose App as the only screen. The lifecycle callbacks report visibility to
 * EstadoTiempoRealManager and register the activity with WifiRemoteServer only between resume and
 * pause. While isPlayerActive is true, leaving the app enters 16:9 picture-in-picture. Closing
 * that window finishes the task and stops the background work. The companion holds state that
 * other code reads, and when the activity is finishing, playlists cached in "remoto" mode are
 * cleared on an IO coroutine.
 */
package com.pelralio.tv

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.PublicidadController
import com.pelralio.tv.data.RemoteActivationManager
import com.pelralio.tv.data.RemoteControlService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    
    /**
     * Shared state that lives on the companion, so it outlasts any single activity instance and
     * other classes can read and write it directly.
     */
    companion object {
        // Controla si el reproductor está en estado activo (vídeo corriendo)
        var isPlayerActive = false
        
        // Estado observable para saber si estamos en PiP o no
        val isPipMode = mutableStateOf(false)
        
        // Señal para resetear el PlayerViewModel y volver a mostrar el menú principal
        val resetToHomeSignal = MutableStateFlow(0L)
        
        /**
         * The current time gives a new value on each call, so the StateFlow emits again; StateFlow
         * skips equal values, so two calls within the same millisecond collapse into one signal.
         */
        fun triggerResetToHome() {
            resetToHomeSignal.value = System.currentTimeMillis()
        }
    }
    
    private var isPipDismissed = false
    private var wasInPipMode = false
    
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Inicializar EstadoTiempoRealManager
        EstadoTiempoRealManager.initialize(this)
        
        // Inicializar PublicidadController
        PublicidadController.initialize(this)

        // Iniciar servicio de control remoto en segundo plano
        val serviceIntent = Intent(this, RemoteControlService::class.java)
        // From Android 8.0 on, a service that should keep running needs startForegroundService; a
        // failed start is only printed, so the activity still finishes creating.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Configuración global de Coil
        val imageLoader = ImageLoader.Builder(this)
            .crossfade(true)
            .bitmapConfig(android.graphics.Bitmap.Config.RGB_565) // Ahorra memoria: 2 bytes por píxel en lugar de 4
            .allowHardware(true)
            .components {
                // ImageDecoderDecoder uses the platform ImageDecoder, which exists only from
                // Android 9 (API 28); older versions decode GIFs with Coil's own decoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory()) // Decodificador nativo en Android 9+
                } else {
                    add(GifDecoder.Factory()) // Fallback de Coil para versiones anteriores
                }
            }
            .build()
        // Replaces Coil's singleton loader, so every image request in the app uses this
        // configuration.
        Coil.setImageLoader(imageLoader)

        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onStart() {
        super.onStart()
        if (wasInPipMode) {
            wasInPipMode = false
        }
    }

    override fun onResume() {
        super.onResume()
        EstadoTiempoRealManager.setAppVisible(true)
        // The server keeps a reference to the activity only while it is resumed; onPause undoes
        // this, so the two calls must stay paired.
        try {
            com.pelralio.tv.data.WifiRemoteServer.registerActivity(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        EstadoTiempoRealManager.setAppVisible(false)
        try {
            com.pelralio.tv.data.WifiRemoteServer.unregisterActivity()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Se ejecuta al presionar "Home" o "Recientes" mientras el reproductor está activo
    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture params need API 26, so older devices just go to the background.
        if (isPlayerActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val aspectRatio = Rational(16, 9)
                val paramsBuilder = android.app.PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                
                // From Android 12 the system can enter PiP by itself on a home gesture, before
                // onUserLeaveHint runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    paramsBuilder.setAutoEnterEnabled(true)
                }

                enterPictureInPictureMode(paramsBuilder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPipMode.value = isInPictureInPictureMode
        
        // Leaving PiP has two outcomes: expanding to full screen restarts the activity, while
        // closing the window leaves it stopped. After a 350 ms wait, a state below STARTED means
        // the window was closed, so playback ends and the task is removed.
        if (!isInPictureInPictureMode) {
            lifecycleScope.launch {
                delay(350) // pequeña demora antes de comprobar el estado
                if (!isPipMode.value && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    isPlayerActive = false
                    stopBackgroundServicesAndFinish()
                }
            }
        }
    }

    /**
     * Each step has its own try, so a failure stopping the service does not skip releasing the
     * radio player.
     */
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    fun stopBackgroundServices() {
        // Detener servicio de control remoto en segundo plano
        try {
            stopService(Intent(this, RemoteControlService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Liberar el reproductor de radio
        try {
            com.pelralio.tv.ui.radio.RadioPlayerManager.release(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopBackgroundServicesAndFinish() {
        stopBackgroundServices()
        // Besides finishing, this also removes the task from the recents list.
        finishAndRemoveTask()
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onStop() {
        super.onStop()
        // When finishing, the cache is cleared and services stopped here, and onDestroy runs both
        // steps again.
        if (isFinishing) {
            clearRemoteListIfNeeded()
            stopBackgroundServicesAndFinish()
        } else if (com.pelralio.tv.ui.radio.RadioPlayerManager.isPlaying) {
            // El usuario salió a segundo plano (Inicio/Recientes) mientras la radio estaba activa
            try {
                // Radio that was left playing on a "celular" device gets the background action, so
                // its playback service can go on. Any other device type releases the player and
                // stops the radio.
                val activationManager = RemoteActivationManager(this)
                val currentDeviceType = activationManager.getDeviceType()
                if (currentDeviceType == "celular") {
                    val serviceIntent = Intent(this, com.pelralio.tv.ui.radio.RadioPlaybackService::class.java).apply {
                        action = "com.pelralio.tv.ACTION_ENTER_BACKGROUND"
                    }
                    startService(serviceIntent)
                } else {
                    com.pelralio.tv.ui.radio.RadioPlayerManager.release(this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onDestroy() {
        super.onDestroy()
        clearRemoteListIfNeeded()

        // Detener y limpiar los servicios en segundo plano cuando la app se destruye
        stopBackgroundServices()
    }

    // Limpiar las listas remotas cacheadas en la base de datos local
    private fun clearRemoteListIfNeeded() {
        // Only the "remoto" config mode clears the cache. The coroutine runs in a new scope that
        // is not tied to the activity, so it can finish after the activity is destroyed. It uses
        // applicationContext, which outlives the activity, for that reason.
        val activationManager = RemoteActivationManager(applicationContext)
        if (activationManager.getConfigMode() == "remoto") {
            val dataRepository = com.pelralio.tv.data.DataRepository(applicationContext)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    dataRepository.clearAllPlaylistsAndChannels()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
