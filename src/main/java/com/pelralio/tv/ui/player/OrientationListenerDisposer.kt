package com.pelralio.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disables the orientation listener when the effect is disposed.
 */
internal class OrientationListenerDisposer(private val orientationListener: PlayerOrientationListener) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the listener stops firing for a screen that is
     * gone.
     */
    override fun dispose() = orientationListener.disable()
}
