package com.pelralio.tv.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.Playlists
import com.pelralio.tv.data.RemoteActivationManager

import kotlinx.coroutines.launch

/**
 * Lets the user pick manual mode (then add a list in Playlists) or remote activation, whose
 * backend error is shown in place.
 */
@Composable
fun ConfigSelectionScreen(onNavigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val remoteActivationManager = remember { RemoteActivationManager(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Configuración del dispositivo",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Elija cómo desea cargar sus canales",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(32.dp))
        Button(
            onClick = {
                isLoading.value = true
                errorMessage.value = ""
                scope.launch {
                    activateRemoteConfig(context, remoteActivationManager, onNavigate, isLoading, errorMessage)
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Activación remota")
        }
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(
            onClick = {
                remoteActivationManager.saveManualConfig()
                onNavigate(Playlists)
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(0.6f)
        ) {
            Text("Configuración manual")
        }
        Spacer(modifier = Modifier.height(24.dp))
        if (isLoading.value) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Conectando con el servidor...",
                color = MaterialTheme.colorScheme.onBackground
            )
        }
        if (errorMessage.value.isNotEmpty()) {
            Text(
                text = errorMessage.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
