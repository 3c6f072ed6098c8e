/*
 * Unregisters the VolumeReceiver from the context when the effect leaves composition.
 */
package com.pelralio.tv.ui.radio

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverUnregister(
    private val context: Context,
    private val receiver: VolumeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterReceiver throws if the receiver is not registered, and any such exception is
        // printed rather than rethrown.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
