/*
 * Decides which screen the app opens on, shows a loading screen until that is known, and then runs
 * the navigation back stack for the rest of the session. At startup it checks local playlists and
 * the stored config mode first, and asks the activation server only when neither settles the start
 * screen. It retries every 3 seconds on a connection error or a failed list download. Once the
 * stack exists, three sources can rewrite it: the real-time device state flow, the reset-to-home
 * signal and commands from the Wi-Fi remote server. In every case the stack is edited by adding
 * and trimming entries.
 */
package com.pelralio.tv

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RemoteActivationManager
import com.pelralio.tv.data.WifiRemoteServer
import com.pelralio.tv.ui.channels.ChannelsScreen
import com.pelralio.tv.ui.epg.EpgScreen
import com.pelralio.tv.ui.home.HomeScreen
import com.pelralio.tv.ui.player.PlayerScreen
import com.pelralio.tv.ui.playlists.ConfigSelectionScreen
import com.pelralio.tv.ui.playlists.PlaylistsScreen
import com.pelralio.tv.ui.playlists.ServerStatusScreen
import com.pelralio.tv.ui.playlists.WaitingActivationScreen
import com.pelralio.tv.ui.radio.RadioOnlineScreen
import com.pelralio.tv.ui.settings.SettingsScreen
import kotlinx.coroutines.delay

@Composable
fun MainNavigation() {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Each of these is wrapped in remember, so recompositions reuse one repository, one activation
    // manager and one preferences handle instead of building new ones.
    val repository = remember { DataRepository(applicationContext) }
    val activationManager = remember { RemoteActivationManager(applicationContext) }
    val prefs = remember(applicationContext) {
        applicationContext.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
    }

    // Null means the start screen is not decided yet. The if/else further down shows the loading
    // screen while this is null and builds the navigation once it is set.
    var startDestination by remember { mutableStateOf<NavKey?>(null) }
    var isCheckingActivation by remember { mutableStateOf(false) }
    // Shown under the progress bar. The loop below replaces it as each step begins or fails.
    var startScreenMessage by remember { mutableStateOf("Verificando dispositivo...") }

    // Resolve the start destination once, retrying until it is known
    LaunchedEffect(Unit) {
        // Returns at once if a start screen is already known or a check is already running, so a
        // second launch of this effect does not start a second loop.
        if (startDestination != null || isCheckingActivation) return@LaunchedEffect
        isCheckingActivation = true
        // Each pass reads local playlists and the config mode again. A retry after a network or
        // download error therefore sees anything stored since the previous pass.
        while (startDestination == null) {
            val local = repository.getAllPlaylistsSync()
            val mode = activationManager.getConfigMode()

            // A device with any local playlist goes to Home without contacting the server. If no
            // mode is stored yet, the manual configuration is saved first.
            if (local.isNotEmpty()) {
                if (mode.isEmpty()) {
                    activationManager.saveManualConfig()
                }
                startDestination = Home
                return@LaunchedEffect
            }

            // In manual mode with no local playlists, the user is sent to pick a configuration and
            // no network call is made.
            if (mode == "manual") {
                startDestination = ConfigSelection
                return@LaunchedEffect
            }

            // From here on, the code waits on the server.
            startScreenMessage = "Iniciando sesión segura..."

            // A device that already has an activation code only checks its status. A device
            // without a code uses registerOrCheckStatus instead.
            val result = if (activationManager.getActivationCode().isNotEmpty()) {
                activationManager.checkStatus()
            } else {
                activationManager.registerOrCheckStatus()
            }

            when (result) {
                is RemoteActivationManager.ActivationResult.Success -> {
                    val state = result.estado
                    // A null code or plan is saved as an empty string, so saveRemoteConfig always
                    // gets non-null values.
                    val code = result.codigo ?: ""
                    val plan = result.plan ?: ""

                    // A blocked device has its remote config saved and all local playlists and
                    // channels removed. It then opens on a ServerStatus screen marked as blocked.
                    // If the server sends a null or empty message, a fixed one is shown instead.
                    if (state == "bloqueado") {
                        activationManager.saveRemoteConfig(code, "bloqueado", plan)
                        repository.clearAllPlaylistsAndChannels()
                        val errMsg = result.mensaje.takeIf { !it.isNullOrEmpty() } ?: "Dispositivo Bloqueado. Comuníquese con soporte."
                        startDestination = ServerStatus("Dispositivo Bloqueado", errMsg, true)
                        return@LaunchedEffect
                    }

                    // A state that is not activated but comes with a playlist URL skips this
                    // block. It falls through and downloads the list like an activated device.
                    if (!RemoteActivationManager.isStateActivated(state)) {
                        if (result.playlistUrl.isNullOrEmpty()) {
                            if (state == "esperando_configuracion") {
                                activationManager.saveRemoteConfig(code, state, plan)
                                if (local.isNotEmpty() && activationManager.getConfigMode() != "remoto") {
                                    startDestination = Home
                                    return@LaunchedEffect
                                }
                                startDestination = if (activationManager.getConfigMode() == "remoto") WaitingActivation else ConfigSelection
                                return@LaunchedEffect
                            }

                            // For any other non-activated state without a URL, the config is saved
                            // and a status screen explains the state.
                            activationManager.saveRemoteConfig(code, state, plan)
                            val customMsg = result.mensaje
                            val finalMsg = when {
                                !customMsg.isNullOrEmpty() -> customMsg
                                state == "impago" -> "Impago. Comuníquese con soporte."
                                else -> {
                                    // If there is no server message and the state is not "impago",
                                    // the raw state becomes the text. For example, "en_revision"
                                    // becomes "En revision".
                                    state.replace("_", " ").replaceFirstChar { it.uppercase() }
                                }
                            }
                            startDestination = ServerStatus("Estado de la Suscripción", finalMsg, false)
                            return@LaunchedEffect
                        }
                    }

                    activationManager.saveRemoteConfig(code, state, plan)

                    // The list is downloaded before Home is chosen, so Home opens with the
                    // channels already stored. The version sent with this result is kept under
                    // "last_version_estado".
                    if (!result.playlistUrl.isNullOrEmpty()) {
                        startScreenMessage = "Descargando lista de canales..."
                        try {
                            repository.addPlaylist(result.playlistName ?: "AWT-PLAY Remoto", result.playlistUrl)
                            prefs.edit().putInt("last_version_estado", result.versionEstado).apply()
                            startScreenMessage = "Guardando canales en el dispositivo..."
                            startDestination = Home
                            return@LaunchedEffect
                        } catch (dlEx: Exception) {
                            dlEx.printStackTrace()
                            startScreenMessage = "Error al descargar lista. Reintentando en 3s..."
                            delay(3000)
                            // Goes back to the top of the loop while the loading screen stays up.
                            // The server is asked again on the next pass.
                            continue
                        }
                    }

                    // An activated device with no playlist URL opens Home with no downloaded list.
                    startDestination = Home
                    return@LaunchedEffect
                }
                is RemoteActivationManager.ActivationResult.Error -> {
                    startScreenMessage = "Sin conexión a internet. Reintentando en 3 segundos..."
                    // startDestination is still null here, so the while loop runs again after the
                    // pause.
                    delay(3000)
                }
            }
        }
    }

    // Setting startDestination in the effect above triggers recomposition, which switches from
    // this loading layout to the navigation branch.
    if (startDestination == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.awt_logo_negativo_blanco_horizontal),
                    contentDescription = "AWT-PLAY Logo",
                    modifier = Modifier.height(64.dp)
                )
                Spacer(modifier = Modifier.height(40.dp))
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = startScreenMessage,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
    } else {
        // The start key is used only to create the stack. After that, every screen change goes
        // through edits to backStack.
        val backStack = rememberNavBackStack(startDestination!!)
        val deviceState by EstadoTiempoRealManager.deviceStateFlow.collectAsState()
        // Collected as state, so a new value recomposes this branch and restarts the effects keyed
        // on it.
        val resetSignal by MainActivity.resetToHomeSignal.collectAsState()
        
        // Pop back to the root entry whenever a reset to home is signalled
        LaunchedEffect(resetSignal) {
            // The effect runs again only when the signal value changes, and only positive values
            // pop the stack. Popping from the top keeps the bottom entry: [Home, Channels, Player]
            // becomes [Home].
            if (resetSignal > 0L) {
                while (backStack.size > 1) {
                    backStack.removeAt(backStack.size - 1)
                }
            }
        }
        
        // Monitor state changes to revert to reposo when returning from the player
        val topKey = backStack.lastOrNull()
        // Runs again each time the top entry changes. "reposo" is reported for every top entry
        // except Player, including the first one shown.
        LaunchedEffect(topKey) {
            val currentTop = backStack.lastOrNull()
            if (currentTop != null && currentTop !is Player) {
                EstadoTiempoRealManager.updateActivity("reposo", "")
            }
        }

        // React to real-time device state changes
        androidx.compose.runtime.LaunchedEffect(
            deviceState?.estado, 
            deviceState?.versionEstado, 
            deviceState?.playlistUrl,
            deviceState?.forceRefresh
        ) {
            // Only changes to these four fields restart the effect. A new mensaje arriving on its
            // own with the same estado shows nothing new.
            val state = deviceState ?: return@LaunchedEffect
            val mode = activationManager.getConfigMode()
            // Devices that are not in remote mode ignore all real-time state changes.
            if (mode != "remoto") return@LaunchedEffect

            when (state.estado) {
                "bloqueado" -> {
                    // Clear all playlists and channels from local storage
                    repository.clearAllPlaylistsAndChannels()

                    val currentTop = backStack.lastOrNull()
                    // Repeated "bloqueado" emissions do not stack a second blocked screen. The
                    // local data is still cleared each time.
                    val isAlreadyBlocked = currentTop is ServerStatus && currentTop.isBlocked
                    
                    if (!isAlreadyBlocked) {
                        // Clear stack and move to blocked screen immediately
                        backStack.add(ServerStatus("Dispositivo Bloqueado", state.mensaje, isBlocked = true))
                        // The new entry is added before the old ones are trimmed from index 0, so
                        // the stack never becomes empty. [Home, Channels] becomes [Home, Channels,
                        // ServerStatus] and then [ServerStatus].
                        while (backStack.size > 1) {
                            backStack.removeAt(0)
                        }
                    }
                }
                "suspendido", "mantenimiento" -> {
                    val currentTop = backStack.lastOrNull()
                    val matchingTitle = when (state.estado) {
                        "suspendido" -> "Servicio Suspendido"
                        "mantenimiento" -> "Mantenimiento"
                        else -> ""
                    }
                    // An existing status screen counts as a match only by its title. If the state
                    // switches between suspension and maintenance, the screen is replaced.
                    val isAlreadyMatched = currentTop is ServerStatus && currentTop.title == matchingTitle

                    if (!isAlreadyMatched) {
                        backStack.add(ServerStatus(matchingTitle, state.mensaje, isBlocked = false))
                        while (backStack.size > 1) {
                            backStack.removeAt(0)
                        }
                    }
                }
                "esperando_configuracion" -> {
                    // WaitingActivation is compared with equality, so it is pushed only when it is
                    // not already on top. It then replaces the whole stack.
                    if (backStack.lastOrNull() != WaitingActivation) {
                        backStack.add(WaitingActivation)
                        while (backStack.size > 1) {
                            backStack.removeAt(0)
                        }
                    }
                }
                "activo", "configurado" -> {
                    val playlistUrl = state.playlistUrl
                    // "activo" or "configurado" with no playlist URL leaves both the stack and the
                    // stored data unchanged.
                    if (!playlistUrl.isNullOrEmpty()) {
                        val currentLocalPlaylists = repository.getAllPlaylistsSync()
                        // Only the first local playlist is checked for channels. A failed channel
                        // query counts as having none, which forces a download.
                        val hasChannels = if (currentLocalPlaylists.isNotEmpty()) {
                            try {
                                repository.getChannelsByPlaylistSync(currentLocalPlaylists.first().id).isNotEmpty()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                false
                            }
                        } else {
                            false
                        }

                        // A list under another URL replaces the first playlist, the one the device shows.
                        val replacedPlaylist = currentLocalPlaylists.firstOrNull()?.takeIf { it.url != playlistUrl }

                        // Downloads again when the server asks for it, when local data is missing or
                        // when the URL changed. Otherwise an unchanged URL does not trigger a download.
                        val shouldForceSync = state.forceRefresh || currentLocalPlaylists.isEmpty() || !hasChannels || replacedPlaylist != null
                        
                        // The new list is added before the old one is deleted. If addPlaylist
                        // throws, the deletion is skipped and the previous list remains.
                        if (shouldForceSync) {
                            try {
                                repository.addPlaylist(state.playlistName ?: "AWT-PLAY Remoto", playlistUrl)
                                replacedPlaylist?.let { repository.deletePlaylist(it) }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // Always reset stack to standard Home screen if currently showing a blocked/suspended/waiting block screen
                        val currentTopKey = backStack.lastOrNull()
                        // The stack is left alone on normal screens such as Channels or Player. It
                        // is reset to Home only from a status or waiting screen, and this happens
                        // even when no download was needed.
                        val isInBlockerScreen = currentTopKey is ServerStatus || currentTopKey == WaitingActivation
                        if (isInBlockerScreen) {
                            backStack.add(Home)
                            while (backStack.size > 1) {
                                backStack.removeAt(0)
                            }
                        }
                    }
                }
            }
        }

        // Home and ConfigSelection become the only entry on the stack, so back cannot return past
        // them. Every other key is pushed on top of the current stack.
        val navigate: (NavKey) -> Unit = { key: NavKey ->
            if (key == Home || key == ConfigSelection) {
                // Return to main screen, clear the backstack completely
                backStack.add(key)
                while (backStack.size > 1) {
                    backStack.removeAt(0)
                }
            } else {
                backStack.add(key)
            }
        }

        // Commands from the remote always start from the root entry. [Home, Channels, Player] with
        // Settings becomes [Home, Settings]. With Home, the stack is only trimmed to its root
        // entry, whatever that entry is.
        val navigateRemote: (NavKey) -> Unit = { key: NavKey ->
            while (backStack.size > 1) {
                backStack.removeAt(backStack.size - 1)
            }
            if (key != Home) {
                backStack.add(key)
            }
        }

        // Keyed on Unit, so a single collection runs for as long as this branch stays composed.
        // Both the application context and the composition context are passed along.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            WifiRemoteServer.commandFlow.collect(
                RemoteCommandCollector(repository, navigateRemote, activationManager, applicationContext, context)
            )
        }

        // The explicit Unit makes the lambda's type () -> Unit rather than the type of the removed
        // key.
        val onBack = {
            backStack.removeLastOrNull()
            Unit
        }

        // Each key type maps to one screen. Keys that carry data (ServerStatus, Channels, Player)
        // pass their fields as arguments. Player is the only entry drawn without
        // safeDrawingPadding.
        NavDisplay(
            backStack = backStack,
            onBack = onBack,
            entryProvider = entryProvider {
                entry<Home> {
                    HomeScreen(onNavigate = navigate, modifier = Modifier.safeDrawingPadding())
                }
                entry<ConfigSelection> {
                    ConfigSelectionScreen(onNavigate = navigate, modifier = Modifier.safeDrawingPadding())
                }
                entry<WaitingActivation> {
                    WaitingActivationScreen(
                        onNavigate = navigate,
                        onBack = onBack,
                        modifier = Modifier.safeDrawingPadding()
                    )
                }
                // The title, message and blocked flag come from whichever code pushed the key: the
                // startup loop or the real-time state effect.
                entry<ServerStatus> { key ->
                    ServerStatusScreen(
                        title = key.title,
                        message = key.message,
                        isBlocked = key.isBlocked,
                        onNavigate = navigate,
                        onBack = onBack,
                        modifier = Modifier.safeDrawingPadding()
                    )
                }
                entry<Playlists> {
                    PlaylistsScreen(onNavigateToChannels = navigate, onBack = onBack, modifier = Modifier.safeDrawingPadding())
                }
                // The playlist id, name and favourites-only flag come from the Channels key the
                // caller pushed through navigate.
                entry<Channels> { key ->
                    ChannelsScreen(
                        targetPlaylistId = key.playlistId,
                        playlistName = key.playlistName,
                        initialShowFavoritesOnly = key.showFavoritesOnly,
                        onBack = onBack,
                        onNavigateToPlayer = navigate,
                        modifier = Modifier.safeDrawingPadding()
                    )
                }
                // Receives the channel and playlist ids from its key and returns through onBack,
                // which pops it and lets the top-key effect report "reposo" again.
                entry<Player> { key ->
                    PlayerScreen(
                        targetChannelId = key.channelId,
                        targetPlaylistId = key.playlistId,
                        onBack = onBack
                    )
                }
                entry<Settings> {
                    SettingsScreen(onBack = onBack, onNavigate = navigate, modifier = Modifier.safeDrawingPadding())
                }
                entry<Epg> {
                    EpgScreen(onNavigateToPlayer = navigate, onBack = onBack, modifier = Modifier.safeDrawingPadding())
                }
                entry<RadioOnline> {
                    RadioOnlineScreen(onBack = onBack, modifier = Modifier.safeDrawingPadding())
                }
            }
        )
    }
}
