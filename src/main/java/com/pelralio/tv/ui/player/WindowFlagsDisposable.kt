/*
 * Clears the keep-screen-on flag on disposal so the screen can sleep again, and does nothing if
 * the activity or window is null.
 */
package com.pelralio.tv.ui.player

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class WindowFlagsDisposable(
    private val currentActivity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
