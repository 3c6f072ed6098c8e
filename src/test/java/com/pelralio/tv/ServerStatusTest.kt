/*
 * Tests the status screen of a device that is not active. The backend's device record, set before
 * or during the run, decides the title, message and plan shown. The "Reintentar" button asks the
 * backend again: it stays on the screen while the state is unchanged or the backend is down, and
 * it moves on when the operator activates the device or sets it to waiting. "Reconfigurar" clears
 * lists and activation.
 */
package com.pelralio.tv

import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.stubs.BackendStandIn
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The server status screen of a blocked, suspended or unpaid device. */
@RunWith(RobolectricTestRunner::class)
class ServerStatusTest : AppTest() {
    private val repository by lazy { DataRepository(context) }

    /**
     * Adds the uuid so the fields land on this device's record.
     */
    private fun device(fields: JSONObject) = operator("dispositivo", fields.put("uuid", uuid))

    @Test
    fun blockedDeviceStaysBlockedUntilTheOperatorActivatesIt() {
        device(JSONObject().put("estado", "bloqueado").put("mensaje", "Contrato vencido"))
        launch()
        waitText("Contrato vencido")
        click("Reintentar")
        // A retry while still blocked reports that by toast and stays on the screen.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "El dispositivo continúa bloqueado." }
        assertTrue(shown("Dispositivo Bloqueado"))

        operatorActivates()
        click("Reintentar")
        waitText(StartupRoutingTest.HOME_TEXT)
        // Lets the list download settle before its result is checked.
        compose.waitForIdle()
        assertOperatorListStored()
    }

    @Test
    fun realTimeUpdateRewritesTitleMessageAndPlan() {
        device(JSONObject().put("estado", "suspendido").put("mensaje", "Pago pendiente de marzo"))
        launch()
        waitText("Pago pendiente de marzo")
        device(JSONObject().put("estado", "impago").put("mensaje", "Factura vencida").put("plan", "Plan Oro"))
        // The screen must change while it is open, without any retry.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitText("Factura vencida")
        waitText("Plan: Plan Oro")
        assertTrue(shown("Estado de la Suscripción"))
    }

    @Test
    fun retryShowsErrorsAndSendsAWaitingDeviceToActivation() {
        device(JSONObject().put("estado", "suspendido").put("mensaje", "Pago pendiente de marzo"))
        launch()
        waitText("Pago pendiente de marzo")
        // The port is kept so the new backend listens at the same address the app already uses.
        val port = URL(backend.url).port
        backend.stop()
        click("Reintentar")
        waitText("No se pudo conectar con el servidor")
        // A failed retry keeps the last known message on screen.
        assertTrue(shown("Pago pendiente de marzo"))

        backend = BackendStandIn(folder.root).start(port)
        // Set on the new backend, which is the one the next retry reaches.
        device(JSONObject().put("estado", "esperando_configuracion"))
        click("Reintentar")
        waitText("Esperando activación")
    }

    @Test
    fun reconfigureClearsListsAndActivation() {
        device(JSONObject().put("estado", "bloqueado"))
        launch()
        // With no message in the record, the screen shows text built from the state.
        waitText("Dispositivo Bloqueado. Comuníquese con soporte.")
        // Saved after launch so the reconfigure step has a list to clear.
        runBlocking { repository.addPlaylist("Mi lista", sampleList().path) }
        click("Reconfigurar")
        assertReconfigured()
    }
}
