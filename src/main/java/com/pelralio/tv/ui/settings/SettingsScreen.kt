/*
 * Draws the settings page as one scrolling column of titled sections inside a Scaffold, with the
 * update dialog composed after the Scaffold so it appears over it. A repository and two managers
 * are built once from the application context, and each piece of screen state is a remembered
 * MutableState. Buttons launch their work on the screen's coroutine scope. Helpers that must
 * report back receive the MutableState holders themselves, not their values, and write to them
 * from inside the coroutine. The dialog shows only once updateInfo is filled and showUpdateDialog
 * is raised.
 */
package com.pelralio.tv.ui.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey

import com.pelralio.tv.Playlists
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.RemoteActivationManager
import com.pelralio.tv.data.UpdateManager

import kotlinx.coroutines.launch

/**
 * Settings: the EPG URL (saving it also clears the cached guide), a connection test, the device's
 * activation code, the update check and the saved view mode. Confirmations go to the snackbar.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onNavigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The remembered objects and the suspend helpers get the application context. The
    // composition's own context is kept for updateCheck, the download activity and the Toast.
    val appContext = context.applicationContext
    // remember with no keys builds each object once while the screen stays in composition, and
    // recompositions reuse it.
    val repository = remember { DataRepository(appContext) }
    val remoteManager = remember { RemoteActivationManager(appContext) }
    val updateManager = remember { UpdateManager(appContext) }
    // Jobs launched here are cancelled when the screen leaves composition, so a pending request
    // can end early; the finally around the code request still resets its flag then.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Initial values are read once from storage. After that, epgUrl holds the field's unsaved
    // text, which reaches storage only through the save button.
    var epgUrl by remember { mutableStateOf(repository.getEpgUrl()) }
    var viewMode by remember { mutableStateOf(repository.getViewMode()) }
    // Kept as a holder object, not a delegated var, because activateIfNeeded receives it and may
    // write the new code. Once the value is non-empty, the request button disappears.
    val activationCode = remember { mutableStateOf(remoteManager.getActivationCode()) }
    var isRequestingCode by remember { mutableStateOf(false) }
    val isTestingConn = remember { mutableStateOf(false) }
    // An empty string means no test has reported yet, and the result line stays hidden.
    val connTestResult = remember { mutableStateOf("") }
    val updateInfo = remember { mutableStateOf<UpdateManager.UpdateInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }

    // The Scaffold's innerPadding is applied outside the scroll and the 24 dp padding inside it,
    // so the 24 dp padding scrolls with the sections.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onBack) {
                    Text("Volver")
                }
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = "Configuración",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }

            SettingsSection("Guía de programación (EPG)") {
                OutlinedTextField(
                    value = epgUrl,
                    onValueChange = { epgUrl = it },
                    label = { Text("URL o ruta del archivo EPG (XMLTV)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The save button stores the trimmed text: typing " guia.xml " stores "guia.xml"
                // while the field still shows the spaces. The URL is saved before the
                // cache-clearing coroutine starts.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A new URL makes the cached guide stale, so saving also clears it.
                    Button(onClick = {
                        repository.saveEpgUrl(epgUrl.trim())
                        scope.launch { clearEpgCache(appContext, snackbarHostState) }
                    }) {
                        Text("Guardar EPG")
                    }
                    // Clears the cache without saving, so any text typed in the field stays
                    // unsaved.
                    OutlinedButton(onClick = { scope.launch { clearEpgCache(appContext, snackbarHostState) } }) {
                        Text("Limpiar caché EPG")
                    }
                }
            }

            SettingsSection("Conexión") {
                // This screen never sets isTestingConn itself. Only connectionTest, which receives
                // the holder, can disable and re-enable this button, and it also receives
                // connTestResult for the outcome text.
                Button(
                    onClick = { scope.launch { connectionTest(appContext, isTestingConn, connTestResult) } },
                    enabled = !isTestingConn.value
                ) {
                    Text("Probar conexión")
                }
                if (connTestResult.value.isNotEmpty()) {
                    Text(
                        text = connTestResult.value,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            SettingsSection("Activación remota") {
                Text(
                    text = "Código de activación",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // With no code held, ifEmpty shows the placeholder instead of a blank line.
                Text(
                    text = activationCode.value.ifEmpty { "Sin código asignado" },
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                // Requesting a code registers the device and switches it to remote mode, so it is
                // only offered while no code is held.
                if (activationCode.value.isEmpty()) {
                    // The flag is raised before launch, so the button is disabled from the next
                    // frame. The finally lowers it whether activateIfNeeded returns, throws or is
                    // cancelled.
                    Button(
                        onClick = {
                            isRequestingCode = true
                            scope.launch {
                                try {
                                    activateIfNeeded(activationCode, remoteManager)
                                } finally {
                                    isRequestingCode = false
                                }
                            }
                        },
                        enabled = !isRequestingCode
                    ) {
                        Text(if (isRequestingCode) "Solicitando código..." else "Obtener código")
                    }
                }
            }

            SettingsSection("Actualizaciones") {
                // Not remembered: getAppVersion is called again on every recomposition of this
                // section.
                Text(
                    text = "Versión instalada: ${remoteManager.getAppVersion()}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // As with the code request, the flag is set synchronously, so a second press
                // cannot start a second check before the coroutine runs.
                Button(
                    onClick = {
                        // updateCheck clears the flag when it ends, whatever the outcome.
                        isCheckingUpdate.value = true
                        scope.launch { updateCheck(updateManager, context, updateInfo, showUpdateDialog, isCheckingUpdate) }
                    },
                    enabled = !isCheckingUpdate.value
                ) {
                    Text(if (isCheckingUpdate.value) "Buscando..." else "Buscar actualizaciones")
                }
            }

            SettingsSection("Modo de vista") {
                // Each pair is a stored key and its label, and a row is selected when viewMode
                // equals its key. A stored value other than "auto", "tv" or "mobile" therefore
                // leaves no row selected. Choosing the already selected row saves again and shows
                // the snackbar again.
                listOf("auto" to "Automático", "tv" to "TV", "mobile" to "Móvil").forEach { (mode, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = viewMode == mode,
                                role = Role.RadioButton,
                                onClick = {
                                    repository.saveViewMode(mode)
                                    viewMode = mode
                                    scope.launch { viewModeSavedSnackbar(snackbarHostState) }
                                }
                            )
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the radio button takes no clicks of its own; the
                        // selectable Row acts as one radio control for the whole row.
                        RadioButton(selected = viewMode == mode, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = label, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }

            SettingsSection("Listas de canales") {
                OutlinedButton(onClick = { onNavigate(Playlists) }) {
                    Text("Gestionar listas")
                }
            }
        }
    }

    // Read into a local so info is a smart-cast non-null value inside the dialog's lambdas.
    val info = updateInfo.value
    // Both conditions must hold. Dismissing only clears showUpdateDialog and leaves updateInfo
    // set, so info without the flag shows nothing.
    if (showUpdateDialog.value && info != null) {
        AlertDialog(
            onDismissRequest = { showUpdateDialog.value = false },
            title = { Text("Actualización disponible") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nueva versión: ${info.latestVersion}")
                    if (info.releaseNotes.isNotEmpty()) {
                        Text(info.releaseNotes)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUpdateDialog.value = false
                        try {
                            // The dialog closes before the start attempt, so it is gone even if no
                            // app can open the link. The button is disabled when downloadUrl is
                            // empty, and a link no app handles ends in ActivityNotFoundException
                            // and the Toast. FLAG_ACTIVITY_NEW_TASK lets the start work when the
                            // context is not an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "No se pudo abrir la descarga", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = info.downloadUrl.isNotEmpty()
                ) {
                    Text("Descargar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUpdateDialog.value = false }) {
                    Text("Más tarde")
                }
            }
        )
    }
}
