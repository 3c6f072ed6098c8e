/*
 * Copies real-time status updates from a flow into the Compose state that the status screen shows.
 * It handles only the four restricting states; a null update or any other state leaves every field
 * unchanged.
 */
package com.pelralio.tv.ui.playlists

import androidx.compose.runtime.MutableState

import com.pelralio.tv.data.EstadoTiempoRealManager

import kotlinx.coroutines.flow.FlowCollector

class ServerStatusStateCollector(
    private val isBlocked: MutableState<Boolean>,
    private val currentTitle: MutableState<String>,
    private val currentMessage: MutableState<String>,
    private val planName: MutableState<String>
) : FlowCollector<EstadoTiempoRealManager.StateUpdate?> {
    override suspend fun emit(value: EstadoTiempoRealManager.StateUpdate?) {
        if (value != null && (value.estado == "bloqueado" || value.estado == "suspendido" || value.estado == "mantenimiento" || value.estado == "impago")) {
            // Only bloqueado sets the blocked flag; the other three clear it and still show their
            // own title.
            isBlocked.value = value.estado == "bloqueado"
            currentTitle.value = when (value.estado) {
                "bloqueado" -> "Dispositivo Bloqueado"
                "suspendido" -> "Servicio Suspendido"
                "mantenimiento" -> "Mantenimiento"
                else -> "Estado de la Suscripción"
            }
            // An empty mensaje or plan keeps the earlier value, so the on-screen text is not
            // blanked.
            if (value.mensaje.isNotEmpty()) {
                currentMessage.value = value.mensaje
            }
            if (value.plan.isNotEmpty()) {
                planName.value = value.plan
            }
        }
    }
}
