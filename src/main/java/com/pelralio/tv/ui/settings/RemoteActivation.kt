/*
 * Registers the device or checks its remote activation status, and on a successful result with a
 * nonempty code saves the remote config and publishes the code to Compose state.
 */
package com.pelralio.tv.ui.settings

import androidx.compose.runtime.MutableState

import com.pelralio.tv.data.RemoteActivationManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun remoteActivation(remoteManager: RemoteActivationManager,
        activationCode: MutableState<String>,) {
    val result = remoteManager.registerOrCheckStatus()
    if (result is RemoteActivationManager.ActivationResult.Success) {
        val code = result.codigo ?: ""
        // A null code becomes empty here, so nothing is saved or shown.
        if (code.isNotEmpty()) {
            remoteManager.saveRemoteConfig(code, result.estado, result.plan ?: "")
            // Compose state is updated on the main thread
            withContext(Dispatchers.Main) {
                activationCode.value = code
            }
        }
    }
}
