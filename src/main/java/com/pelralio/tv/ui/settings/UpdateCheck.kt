/*
 * Runs a manual update check: an available update is stored and its dialog opened, while no update
 * or any exception is reported by a short toast.
 */
package com.pelralio.tv.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelralio.tv.data.UpdateManager

internal suspend fun updateCheck(updateManager: UpdateManager,
        context: Context,
    updateInfo: MutableState<UpdateManager.UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    isCheckingUpdate: MutableState<Boolean>,) {
    try {
        val info = updateManager.checkForUpdates("manual")
        if (info.hasUpdate) {
            updateInfo.value = info
            showUpdateDialog.value = true
        } else {
            Toast.makeText(context, "La aplicación está al día", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Error al buscar actualizaciones", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, so the checking flag is reset even when the check throws.
        isCheckingUpdate.value = false
    }
}
