/*
 * Drives device activation by polling: after each fixed pause it asks RemoteActivationManager for
 * the status and copies plan and message text into Compose state that the screen reads. It
 * finishes once a Success result reports an activated state or carries a playlist URL. At that
 * point it saves the remote config, tries to store the playlist, shows a toast and navigates to
 * Home. The delay sits outside the try, so cancellation raised while waiting leaves the loop,
 * while errors from the status calls are only printed before the next round.
 */
package com.pelralio.tv.ui.playlists

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.Home
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager
import kotlinx.coroutines.delay

internal class ActivationPollingLoop(
    private val remoteManager: RemoteActivationManager,
    private val repository: DataRepository,
    private val context: Context,
    private val onNavigate: (NavKey) -> Unit,
    private val activationCode: MutableState<String>,
    private val planName: MutableState<String>,
    private val statusText: MutableState<String>
) {
    // Polls the activation status every 5 seconds until the device is activated.
    suspend fun run() {
        while (true) {
            delay(5000)
            try {
                // An empty code means none has been issued yet, so registerOrCheckStatus is used;
                // once activationCode holds any text, only checkStatus is called. This class never
                // writes activationCode itself.
                val result = if (activationCode.value.length > 0) {
                    remoteManager.checkStatus()
                } else {
                    remoteManager.registerOrCheckStatus()
                }

                if (result is RemoteActivationManager.ActivationResult.Success) {
                    val estado = result.estado
                    var plan = result.plan
                    // A null plan becomes "", and the length check below then leaves the shown
                    // plan name untouched rather than blanking it.
                    if (plan == null) plan = ""

                    if (plan.length > 0) {
                        planName.value = plan
                    }

                    // Either condition ends polling, e.g. a state that isActivated rejects still
                    // counts when playlistUrl is non-empty.
                    if (RemoteActivationManager.isStateActivated(estado) ||
                        (result.playlistUrl != null && result.playlistUrl.length > 0)
                    ) {
                        val cfgPlaylistUrl = result.playlistUrl
                        remoteManager.saveRemoteConfig(activationCode.value, estado, plan)

                        if (cfgPlaylistUrl != null && cfgPlaylistUrl.length > 0) {
                            var name = result.playlistName
                            // Fallback name when the server sends a URL without a name.
                            if (name == null) name = "AWT-PLAY Remoto"
                            try {
                                repository.addPlaylist(name, cfgPlaylistUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        Toast.makeText(context, "Dispositivo activado correctamente", Toast.LENGTH_LONG).show()
                        onNavigate(Home)
                        // The only way out of the loop besides cancellation during delay.
                        return
                    } else if (result.mensaje != null && result.mensaje.length > 0) {
                        statusText.value = result.mensaje
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
