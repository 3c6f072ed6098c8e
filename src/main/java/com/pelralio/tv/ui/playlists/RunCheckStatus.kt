/*
 * Asks the remote activation service once for this device's status and writes the answer into
 * Compose state, local storage and navigation. An activated state, or any non-empty playlist URL,
 * saves the remote config, stores the playlist and goes to Home or ConfigSelection. The waiting
 * state goes to WaitingActivation. Other states fill the title and message on the current screen.
 * An Error result only sets errorMessage.
 */
package com.pelralio.tv.ui.playlists

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.ConfigSelection
import com.pelralio.tv.Home
import com.pelralio.tv.WaitingActivation
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

suspend fun runCheckStatus(
    remoteManager: RemoteActivationManager,
    repository: DataRepository,
    context: Context,
    onNavigate: (NavKey) -> Unit,
    activationCode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    planName: MutableState<String>,
    errorMessage: MutableState<String>,
    isBlocked: MutableState<Boolean>,
    currentTitle: MutableState<String>,
    currentMessage: MutableState<String>
) {
    // An empty code means no code is known yet, so the combined register-or-check call runs; once
    // a code is held, only checkStatus runs.
    val result =
        if (activationCode.value.isEmpty()) remoteManager.registerOrCheckStatus() else remoteManager.checkStatus()

    // Cleared before branching, so every outcome, Error included, ends with loading off.
    isLoading.value = false

    when (result) {
        is RemoteActivationManager.ActivationResult.Success -> {
            val estado = result.estado
            // A missing server code keeps the current one, so the saved config is not blanked.
            val codigo = result.codigo ?: activationCode.value
            val plan = result.plan ?: ""

            activationCode.value = codigo
            planName.value = plan

            // A playlist URL from the server counts as activation even if the state is not an activated one
            if (RemoteActivationManager.isStateActivated(estado) || !result.playlistUrl.isNullOrEmpty()) {

                val configUrl = result.playlistUrl
                remoteManager.saveRemoteConfig(codigo, estado, plan)

                if (configUrl != null && configUrl.isNotEmpty()) {
                    val name = result.playlistName ?: "AWT-PLAY Remoto"
                    try {
                        // A failed insert only records the message; the success toast and
                        // navigation below still happen.
                        repository.addPlaylist(name, configUrl)
                    } catch (e: Exception) {
                        errorMessage.value = "Error al guardar la lista: ${e.message}"
                    }
                }

                // Read after the insert, so a playlist added just now routes to Home; a failed
                // insert with no earlier playlists routes to ConfigSelection.
                val hasPlaylists = repository.getAllPlaylistsSync().isNotEmpty()

                Toast.makeText(context, "Dispositivo activado correctamente", Toast.LENGTH_LONG)
                    .show()

                if (hasPlaylists) {
                    onNavigate(Home)
                } else {
                    onNavigate(ConfigSelection)
                }
            } else {
                if (estado == "bloqueado") {
                    isBlocked.value = true
                    currentTitle.value = "Dispositivo Bloqueado"
                    currentMessage.value =
                        if (!result.mensaje.isNullOrEmpty()) result.mensaje else "Dispositivo Bloqueado. Comuníquese con soporte."

                    remoteManager.saveRemoteConfig(codigo, "bloqueado", plan)
                    // Of the non-active states, only bloqueado removes the local playlists and
                    // channels.
                    repository.clearAllPlaylistsAndChannels()
                    Toast.makeText(context, "El dispositivo continúa bloqueado.", Toast.LENGTH_SHORT)
                        .show()
                } else if (estado == "esperando_configuracion") {
                    isBlocked.value = false
                    remoteManager.saveRemoteConfig(codigo, estado, plan)
                    onNavigate(WaitingActivation)
                } else {
                    isBlocked.value = false
                    currentTitle.value = "Estado de la Suscripción"
                    // The fallback order is the server mensaje, then fixed text for impago, then
                    // the state itself, e.g. "pago_vencido" becomes "Pago vencido".
                    currentMessage.value =
                        if (!result.mensaje.isNullOrEmpty()) result.mensaje else if (estado == "impago") "Impago. Comuníquese con soporte." else estado.replace(
                            "_", " "
                        ).replaceFirstChar { it.uppercase() }

                    remoteManager.saveRemoteConfig(codigo, estado, plan)
                    Toast.makeText(context, "Estado actual: ${currentMessage.value}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        is RemoteActivationManager.ActivationResult.Error -> {
            errorMessage.value = result.message
        }
    }
}
