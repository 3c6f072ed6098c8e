/*
 * Confirms by snackbar that the view mode was saved and needs a restart.
 */
package com.pelralio.tv.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun viewModeSavedSnackbar(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Modo de vista guardado. Reinicia para aplicar.")
}
