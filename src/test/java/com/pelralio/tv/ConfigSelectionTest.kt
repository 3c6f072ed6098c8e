package com.pelralio.tv

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The configuration choice, manual (Playlists) or remote activation (activateRemoteConfig). */
@RunWith(RobolectricTestRunner::class)
class ConfigSelectionTest : AppTest() {

    /** Manual mode with no lists: the start shows the configuration choice. */
    private fun openSelection() {
        // Manual mode with no lists is what brings up the choice screen.
        prefs().edit().putString("modo_configuracion", "manual").commit()
        launch()
        waitText("Configuración del dispositivo")
    }

    private fun mode() = prefs().getString("modo_configuracion", "")

    @Test
    fun manualChoiceOpensThePlaylistsScreen() {
        openSelection()
        click("Configuración manual")
        waitText("Mis listas")
        assertEquals("manual", mode())
        // The manual choice registers nothing with the backend.
        assertTrue(backend.devices.isEmpty())
    }

    @Test
    fun remoteActivationOfANewDeviceWaitsWithItsCode() {
        openSelection()
        click("Activación remota")
        waitText("Esperando activación")
        // The code shown is the one the backend assigned when the device registered.
        waitText(backend.devices.getValue(uuid).getString("codigo_activacion"))
        assertEquals("remoto", mode())
    }

    @Test
    fun remoteActivationOfAConfiguredDeviceStoresItsListAndGoesHome() {
        openSelection()
        // Configured by the operator once shown: the app's status checks would otherwise switch a
        // device the backend knows to remote mode before the choice is offered.
        operatorActivates()
        click("Activación remota")
        // Reaching home also means the operator's list was downloaded and stored.
        waitText(StartupRoutingTest.HOME_TEXT)
        assertOperatorListStored()
        assertEquals("activo", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun unreachableBackendShowsTheErrorInPlace() {
        // Stopped before launch, so the very first connection fails.
        backend.stop()
        openSelection()
        click("Activación remota")
        waitText("No se pudo conectar con el servidor")
        compose.onNodeWithText("Activación remota").assertIsEnabled()
        assertTrue(!shown("Conectando con el servidor..."))
        // A failed remote attempt leaves the mode as it was.
        assertEquals("manual", mode())
    }
}
