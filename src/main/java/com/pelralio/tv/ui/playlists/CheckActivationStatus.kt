/*
 * Asks the remote activation service for this device's state and writes the outcome into Compose
 * state holders that the caller observes. A success whose estado is "configurado" or "activo" and
 * that carries a playlist URL saves the remote config, adds that playlist, shows a toast and
 * navigates Home. Any other success stores the returned code and message and leaves the device
 * waiting. An Error result only sets errorMessage.
 */
package com.pelralio.tv.ui.playlists

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.Home
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager

suspend fun checkActivationStatus(
    manager: RemoteActivationManager,
    repository: DataRepository,
    context: Context,
    onNavigate: (NavKey) -> Unit,
    activationCode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    planName: MutableState<String>,
    errorMessage: MutableState<String>,
    statusText: MutableState<String>
) {
    // With a known code only the status is queried; otherwise the device registers first.
    val result = if (activationCode.value.isNotEmpty()) {
        manager.checkStatus()
    } else {
        manager.registerOrCheckStatus()
    }
    // Cleared before branching, so every returned result, success or error, ends the loading
    // state.
    isLoading.value = false

    when (result) {
        is RemoteActivationManager.ActivationResult.Success -> {
            // A missing plan becomes the empty string, so planName and the saved config never hold
            // null.
            val planStr = result.plan ?: ""
            planName.value = planStr

            if (result.estado == "configurado" || result.estado == "activo") {
                if (result.playlistUrl.isNullOrEmpty()) {
                    errorMessage.value = "El servidor configuró el dispositivo pero no envió una URL válida."
                } else {
                    // The config is saved before the playlist is added, so it stays saved even if
                    // adding the playlist fails below.
                    manager.saveRemoteConfig(activationCode.value, result.estado, planStr)
                    val listName = result.playlistName ?: "AWT-PLAY Remoto"
                    // Navigation happens only after addPlaylist returns normally; any exception is
                    // shown as an error instead.
                    try {
                        repository.addPlaylist(listName, result.playlistUrl)
                        Toast.makeText(context, "Dispositivo activado correctamente", Toast.LENGTH_LONG).show()
                        onNavigate(Home)
                    } catch (e: Exception) {
                        errorMessage.value = "Error al guardar la lista: ${e.message}"
                    }
                }
            } else {
                // If the server sends no code, the current code is kept, so a later call still
                // takes the status-only branch.
                activationCode.value = result.codigo ?: activationCode.value
                manager.saveRemoteConfig(activationCode.value, result.estado, planStr)
                statusText.value = result.mensaje?.takeIf { it.isNotEmpty() } ?: "Esperando autorización del servidor..."
                Toast.makeText(context, "El dispositivo aún está esperando configuración.", Toast.LENGTH_SHORT).show()
            }
        }
        is RemoteActivationManager.ActivationResult.Error -> {
            errorMessage.value = result.message
        }
    }
}
