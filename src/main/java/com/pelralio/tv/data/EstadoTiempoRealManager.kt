package com.pelralio.tv.data

import android.content.Context
import com.pelralio.tv.MainActivity
import com.pelralio.tv.ui.radio.RadioPlayerManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object EstadoTiempoRealManager {

    data class StateUpdate(
        val estado: String,
        val mensaje: String,
        val codigo: String,
        val versionEstado: Int,
        val playlistUrl: String?,
        val playlistName: String?,
        val forceRefresh: Boolean = false,
        val plan: String = "",
        val advertising: AdvertisingConfig? = null,
        /** ID único de este update — permite force-emit de emergencia aunque el objeto sea "igual" al anterior */
        val updateId: String = UUID.randomUUID().toString()
    )

    private const val KEY_LAST_VERSION = "last_version_estado"

    /**
     * SupervisorJob keeps one failed check from cancelling the scope and the polling loop with it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var job: Job? = null
    private var currentContext: Context? = null
    
    private val _deviceStateFlow = MutableStateFlow<StateUpdate?>(null)
    val deviceStateFlow: StateFlow<StateUpdate?> = _deviceStateFlow.asStateFlow()
    private val _appVisibilityFlow = MutableStateFlow(false)
    val appVisibilityFlow: StateFlow<Boolean> = _appVisibilityFlow.asStateFlow()

    /**
     * The ad of the latest status answer (null when it brought none), for PublicidadController. A
     * StateFlow emits only on change, so the same ad repeated in later answers is handed on once.
     */
    private val _pendingInstantAd = MutableStateFlow<AdvertisingConfig?>(null)
    val pendingInstantAd: StateFlow<AdvertisingConfig?> = _pendingInstantAd.asStateFlow()

    /** Emits once a minute while collected (scheduled ads). */
    val minuteTick: Flow<Unit> = flow {
        while (true) {
            delay(60_000L)
            emit(Unit)
        }
    }

    /** Emits once a second while collected (early preload of scheduled ads). */
    val secondTick: Flow<Unit> = flow {
        while (true) {
            delay(1_000L)
            emit(Unit)
        }
    }

    // Variables de estado
    private var serverPollIntervalMs = 10000L // 10s por defecto
    internal var isAppVisible = false

    // --- VARIABLES DE ACTIVIDAD ---
    private var _currentActivityState: String = "other"
    private var _currentActivityDetails: String = ""

    var currentActivityState: String
        get() = _currentActivityState
        set(value) {
            // Both setters go through updateActivity so a change in either field triggers an
            // immediate check.
            updateActivity(value, _currentActivityDetails)
        }
    var currentActivityDetails: String
        get() = _currentActivityDetails
        set(value) {
            updateActivity(_currentActivityState, value)
        }

    fun updateActivity(state: String, details: String) {
        // lastNonIdleState is updated even when the state is unchanged, so it always holds the
        // latest non-idle value reported.
        if (state != "idle") {
            lastNonIdleState = state
        }
        // Identical state and details return early, avoiding a server check on every repeated
        // setter call.
        if (_currentActivityState == state && _currentActivityDetails == details) return
        _currentActivityState = state
        _currentActivityDetails = details
        // Si cambia la actividad, checkeamos de inmediato al servidor
        triggerImmediateCheck()
    }

    fun initialize(context: Context) {
        // Keeps the application context because this object outlives any Activity.
        this.currentContext = context.applicationContext
        startPolling() // Inicia el ciclo de escucha constante
    }

    fun setAppVisible(visible: Boolean) {
        isAppVisible = visible
        _appVisibilityFlow.value = visible
        if (visible) {
            triggerImmediateCheck() // Check INMEDIATO al abrir la app
        } else {
            // Going hidden restarts the loop so the 60s idle delay applies right away instead of
            // after the pending shorter wait.
            startPolling()
        }
    }

    /** 
     * Fija el intervalo de polling en 30s cuando la app está mostrando la pantalla de 
     * bloqueo/espera. Al activar, reinicia el bucle para aplicar 30s de inmediato.
     * Al desactivar, el bucle reiniciado vuelve al intervalo normal.
     */
    fun setWaitingOrBlockedScreen(active: Boolean) {
        isWaitingOrBlockedScreen = active
        startPolling()
    }
    private var isWaitingOrBlockedScreen = false

    fun triggerImmediateCheck() {
        // Before initialize there is no context, so immediate checks and polling are silently
        // skipped.
        val context = currentContext ?: return
        // Runs outside the polling job, so it can overlap a loop check; it is not cancelled by
        // startPolling.
        scope.launch {
            performSingleCheck(context, forceUpdate = true)
        }
    }

    var lastNonIdleState: String = "other"

    private fun startPolling() {
        val context = currentContext ?: return
        // Restarting cancels the running loop so only one polling loop exists; the new loop picks
        // up the current wait mode and interval on its first pass.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // ==========================================
                // LÓGICA DE PAUSA INTELIGENTE
                // ==========================================
                val isFullyIdle = !isAppVisible && !MainActivity.isPipMode.value && !RadioPlayerManager.isPlaying
                // Only visibility, picture-in-picture and radio playback decide the idle mode;
                // with none active the loop wakes every 60s but skips the server check.
                val delayMs = if (isFullyIdle) {
                    60_000L // Si está minimizado y oculto, Durmamos el motor sin matar al proceso, 1 minuto
                } else {
                    if (isWaitingOrBlockedScreen) 30_000L else serverPollIntervalMs
                }
                // The delay comes before the first check, so a restarted loop waits a full
                // interval; callers needing an answer now use triggerImmediateCheck.
                delay(delayMs) // Esperamos el intervalo elegido

                // ── PAUSA CONTROL DE PUBLICIDAD ──────────────────────────────
                // Mientras se muestra un anuncio, o si la app está inactiva,
                // no se consulta al servidor en esta vuelta
                if (!isFullyIdle && !PublicidadController.isAdVisible) {
                    performSingleCheck(context, forceUpdate = false)
                }
            }
        }
    }

    /** The latest version_estado that grew: its answers ask for the list sync. */
    private var refreshVersion = -1

    /**
     * Runs one status query and always publishes a new StateUpdate on success, even when nothing
     * changed; each carries a fresh updateId, so collectors that dedupe by equality still receive
     * it. A failed or non-Success result leaves the flow and the poll interval untouched.
     */
    internal suspend fun performSingleCheck(context: Context, forceUpdate: Boolean = false) {
        // Iniciamos el cliente
        val manager = RemoteActivationManager(context)
        
        // Verificamos el estado en la nube, enviando la actividad actual
        val result = manager.checkStatus(currentActivityState, currentActivityDetails)
        
        if (result is RemoteActivationManager.ActivationResult.Success) {
            // Guardamos el intervalo de reporte del servidor (mínimo 5s)
            serverPollIntervalMs = result.intervaloReporte.coerceAtLeast(5) * 1000L
            // La publicidad de la respuesta pasa a PublicidadController
            _pendingInstantAd.value = result.advertising
            
            // ─── LÓGICA DE VERSIONES ───
            val prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
            // -1 means no version was ever stored, so the first successful check with any version
            // of 0 or more counts as new.
            val lastKnownVersion = prefs.getInt(KEY_LAST_VERSION, -1)

            // Later answers of the version that grew keep its forceRefresh: the checks that follow
            // within a second (secondTick), or a late answer of an older version, would otherwise
            // turn it off, cancelling the list sync the first one started or replacing it before
            // it was seen.
            if (result.versionEstado > lastKnownVersion) refreshVersion = result.versionEstado
            val refreshPending = result.versionEstado == refreshVersion

            // A forced check republishes even an older or equal version, but forceRefresh is true
            // only for the version that grew, so a forced check never triggers a refresh by itself.
            if (result.versionEstado > lastKnownVersion || forceUpdate) {
                // Actualizamos el registro de la versión conocida
                if (result.versionEstado > lastKnownVersion) {
                    prefs.edit().putInt(KEY_LAST_VERSION, result.versionEstado).apply()
                }

                // Guardamos el objeto completo para que la Activity pueda procesar el cambio
                _deviceStateFlow.value = StateUpdate(
                    estado = result.estado,
                    mensaje = result.mensaje ?: "",
                    codigo = result.codigo ?: "",
                    versionEstado = result.versionEstado,
                    playlistUrl = result.playlistUrl,
                    playlistName = result.playlistName,
                    forceRefresh = refreshPending,
                    plan = result.plan ?: "",
                    advertising = result.advertising
                )
            } else {
                // Versión ya conocida: se publica el estado igualmente, sin forzar un nuevo refresco
                _deviceStateFlow.value = StateUpdate(
                    estado = result.estado,
                    mensaje = result.mensaje ?: "",
                    codigo = result.codigo ?: "",
                    versionEstado = result.versionEstado,
                    playlistUrl = result.playlistUrl,
                    playlistName = result.playlistName,
                    forceRefresh = refreshPending,
                    plan = result.plan ?: "",
                    advertising = result.advertising
                )
            }
        }
    }
}
