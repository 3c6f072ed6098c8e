/*
 * Returned from a DisposableEffect, it clears the waiting-or-blocked screen flag when the effect
 * is disposed.
 */
package com.pelralio.tv.ui.playlists

import androidx.compose.runtime.DisposableEffectResult

import com.pelralio.tv.data.EstadoTiempoRealManager

class WaitingScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        EstadoTiempoRealManager.setWaitingOrBlockedScreen(false)
    }
}
