/*
 * Runs when the effect leaves composition: it restores the activity's saved orientation and
 * releases the radio player for the given context.
 */
package com.pelralio.tv.ui.radio

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class OrientationRestoreEffect(
    private val activity: Activity?,
    private val originalOrientation: Int,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity the orientation step is skipped, but the player is still released.
        activity?.requestedOrientation = originalOrientation
        RadioPlayerManager.release(context)
    }
}
