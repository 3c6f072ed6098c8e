/*
 * Tests how the first screen is chosen at launch. Saved lists or manual mode decide it without the
 * backend. Otherwise the device is registered, and the backend's state for this uuid picks a
 * waiting, blocked, suspended, unpaid or home screen. Each test sets the stored preferences, lists
 * or backend record before launch, then checks the text shown and what was saved. An unreachable
 * backend is retried until one answers on the same port.
 */
package com.pelralio.tv

import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.stubs.BackendStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainNavigation resolves the first screen from what the device holds and the backend says. */
@RunWith(RobolectricTestRunner::class)
class StartupRoutingTest : AppTest() {

    @Test
    fun newDeviceIsRegisteredAndWaitsWithItsCode() {
        launch()
        waitText("Esperando activación")
        val code = backend.devices.getValue(uuid).getString("codigo_activacion")
        waitText(code)
        assertEquals(code, prefs().getString("codigo_activacion", ""))
        // A device set up through the backend is saved in remote mode.
        assertEquals("remoto", prefs().getString("modo_configuracion", ""))
    }

    @Test
    fun savedPlaylistsGoHomeWithoutAskingTheBackend() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
        launch()
        waitText(HOME_TEXT)
        assertEquals("manual", prefs().getString("modo_configuracion", ""))
        // An empty device map shows the backend was never asked to register the device.
        assertTrue(backend.devices.isEmpty())
    }

    @Test
    fun manualModeWithoutListsGoesToConfigurationSelection() {
        prefs().edit().putString("modo_configuracion", "manual").commit()
        launch()
        waitText("Configuración del dispositivo")
        assertTrue(backend.devices.isEmpty())
    }

    @Test
    fun blockedDeviceShowsBlockedScreenWithItsMessage() {
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "bloqueado").put("mensaje", "Contrato vencido"))
        launch()
        waitText("Dispositivo Bloqueado")
        waitText("Contrato vencido")
        assertEquals("bloqueado", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun suspendedDeviceShowsTheBackendsMessage() {
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "suspendido").put("mensaje", "Pago pendiente de marzo"))
        launch()
        waitText("Pago pendiente de marzo")
        assertEquals("suspendido", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun unpaidDeviceWithoutMessageShowsTheCodesText() {
        // With no message, the text is built from the state code.
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "impago"))
        launch()
        waitText("Impago. Comuníquese con soporte.")
    }

    @Test
    fun unknownStateIsShownAsWords() {
        // An unknown code is turned into words: the underscore becomes a space and the first
        // letter is capitalized.
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "en_revision"))
        launch()
        waitText("En revision")
    }

    @Test
    fun activatedDeviceDownloadsItsListAndGoesHome() {
        operatorActivates()
        launch()
        waitText(HOME_TEXT)
        assertOperatorListStored()
    }

    @Test
    fun unreachableBackendRetriesUntilItAnswers() {
        backend.stop()
        // Opening and closing a socket on port 0 yields a free port where nothing is listening.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("pelralio.backend", "http://127.0.0.1:$port")
        launch()
        // The retry message is shown while nothing answers on that port.
        waitText("Sin conexión a internet. Reintentando en 3 segundos...")
        // Starting a backend on that port is what lets the retries succeed.
        backend = BackendStandIn(folder.root).start(port)
        waitText("Esperando activación")
    }

    companion object {
        /**
         * Text on Home, also used by ServerStatusTest to detect arrival there.
         */
        const val HOME_TEXT = "TV en Vivo"
    }
}
