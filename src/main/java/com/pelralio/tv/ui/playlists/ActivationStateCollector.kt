/*
 * Applies real-time activation updates from a flow to the activation screen's Compose state. The
 * waiting-for-configuration state only refreshes the status and plan text. An activated state or a
 * non-empty playlist URL saves the remote config, adds the playlist and navigates away. Unlike the
 * polling loop, a playlist save error is shown through errorMessage, and the destination depends
 * on whether any playlists exist. emit does not end collection, so a later qualifying update would
 * run the activation steps again.
 */
package com.pelralio.tv.ui.playlists

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.ConfigSelection
import com.pelralio.tv.Home
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.RemoteActivationManager
import kotlinx.coroutines.flow.FlowCollector

internal class ActivationStateCollector(
    private val remoteManager: RemoteActivationManager,
    private val repository: DataRepository,
    private val context: Context,
    private val onNavigate: (NavKey) -> Unit,
    private val statusText: MutableState<String>,
    private val planName: MutableState<String>,
    private val activationCode: MutableState<String>,
    private val errorMessage: MutableState<String>
) : FlowCollector<EstadoTiempoRealManager.StateUpdate?> {

    override suspend fun emit(update: EstadoTiempoRealManager.StateUpdate?) {
        // Null updates are skipped without touching any state.
        if (update == null) return

        // This branch returns before the activation check, so a playlist URL sent with this state
        // is ignored.
        if (update.estado == "esperando_configuracion") {
            if (update.mensaje.length > 0) {
                statusText.value = update.mensaje
            }
            if (update.plan.length > 0) {
                planName.value = update.plan
            }
            return
        }

        if (RemoteActivationManager.isStateActivated(update.estado) ||
            (update.playlistUrl != null && update.playlistUrl.length > 0)
        ) {
            // Assigned unconditionally, so an empty plan clears the shown name here, unlike the
            // waiting branch.
            planName.value = update.plan

            val cfgPlaylistUrl = update.playlistUrl
            remoteManager.saveRemoteConfig(activationCode.value, update.estado, update.plan)

            if (cfgPlaylistUrl != null && cfgPlaylistUrl.length > 0) {
                var name = update.playlistName
                if (name == null) name = "AWT-PLAY Remoto"
                try {
                    repository.addPlaylist(name, cfgPlaylistUrl)
                } catch (e: Exception) {
                    // String concatenation turns a null exception message into the text "null".
                    errorMessage.value = "Error al guardar la lista: " + e.message
                }
            }

            // Read after the add attempt. After a successful add the list is not empty, so
            // navigation goes to Home. After a failed add with no earlier playlists it goes to
            // ConfigSelection.
            val lists = repository.getAllPlaylistsSync()
            val isEmpty = lists.isEmpty()
            Toast.makeText(context, "Dispositivo activado correctamente", Toast.LENGTH_LONG).show()
            onNavigate(if (isEmpty) ConfigSelection else Home)
        }
    }
}
