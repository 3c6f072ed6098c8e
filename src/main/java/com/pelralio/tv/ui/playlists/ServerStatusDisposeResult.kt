/*
 * Clears the waiting-or-blocked screen flag in EstadoTiempoRealManager when the Compose effect
 * that returned this object is disposed.
 */
package com.pelralio.tv.ui.playlists

import androidx.compose.runtime.DisposableEffectResult

import com.pelralio.tv.data.EstadoTiempoRealManager

class ServerStatusDisposeResult : DisposableEffectResult {
    override fun dispose() {
        EstadoTiempoRealManager.setWaitingOrBlockedScreen(false)
    }
}
