/*
 * Deletes all cached EPG data through the database DAO on the IO dispatcher, and only after that
 * work returns shows a confirmation snackbar to the user.
 */
package com.pelralio.tv.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.pelralio.tv.data.IPTVDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearEpgCache(
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    val db = IPTVDatabase.getDatabase(context)
    withContext(Dispatchers.IO) {
        db.iptvDao().clearAllEpg()
    }
    snackbarHostState.showSnackbar("Caché de EPG limpiado.")
}
