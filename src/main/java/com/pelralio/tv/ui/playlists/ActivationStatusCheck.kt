/*
 * Runs one registration or status request, ends the loading state and, on success, saves the
 * issued code, state and plan and shows the message and plan.
 */
package com.pelralio.tv.ui.playlists

import androidx.compose.runtime.MutableState
import com.pelralio.tv.data.RemoteActivationManager

internal class ActivationStatusCheck(
    private val remoteManager: RemoteActivationManager,
    private val isLoading: MutableState<Boolean>,
    private val activationCode: MutableState<String>,
    private val statusText: MutableState<String>,
    private val planName: MutableState<String>
) {
    suspend fun check() {
        val result = remoteManager.registerOrCheckStatus()
        // Cleared before the result type is checked, so a non-Success result also ends loading.
        isLoading.value = false

        if (result is RemoteActivationManager.ActivationResult.Success) {
            // A null code is stored as "", which makes ActivationPollingLoop keep calling
            // registerOrCheckStatus.
            activationCode.value = result.codigo ?: ""
            remoteManager.saveRemoteConfig(
                activationCode.value,
                result.estado,
                result.plan ?: ""
            )

            // Only non-empty values replace the current status and plan text.
            if (!result.mensaje.isNullOrEmpty()) {
                statusText.value = result.mensaje
            }

            if (!result.plan.isNullOrEmpty()) {
                planName.value = result.plan
            }
        }
    }
}
