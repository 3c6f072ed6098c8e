package com.pelralio.tv.ui.playlists

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavKey
import com.pelralio.tv.Home
import com.pelralio.tv.WaitingActivation
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

/**
 * Registers or checks this device's remote activation, stores the result, then routes to Home or
 * WaitingActivation; on Error, or a list that can't be stored, it stays put and only shows the message.
 */
suspend fun activateRemoteConfig(
    context: Context,
    remoteActivationManager: RemoteActivationManager,
    onNavigate: (NavKey) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val repository = DataRepository(context)
    when (val result = remoteActivationManager.registerOrCheckStatus()) {
        is RemoteActivationManager.ActivationResult.Success -> {
            // Loading is cleared before saving and navigating, so the spinner stops even if a
            // later step throws.
            isLoading.value = false
            // Null codigo and plan are saved as empty strings; the save runs before routing in
            // both outcomes.
            remoteActivationManager.saveRemoteConfig(
                result.codigo ?: "",
                result.estado,
                result.plan ?: ""
            )
            val isActivated = RemoteActivationManager.isStateActivated(
                result.estado
            )
            // A playlist URL sends the user to Home even when the state is not activated; only a
            // non-activated result with no URL waits.
            if (isActivated || !result.playlistUrl.isNullOrEmpty()) {
                if (!result.playlistUrl.isNullOrEmpty()) {
                    try {
                        repository.addPlaylist(result.playlistName ?: "AWT-PLAY Remoto", result.playlistUrl)
                    } catch (e: Exception) {
                        // A playlist that can't be stored is shown, and the user stays to try again.
                        errorMessage.value = "Error al guardar la lista: ${e.message}"
                        return
                    }
                    onNavigate(Home)
                } else {
                    onNavigate(Home)
                }
            } else {
                onNavigate(WaitingActivation)
            }
        }
        is RemoteActivationManager.ActivationResult.Error -> {
            isLoading.value = false
            errorMessage.value = result.message
        }
    }
}
