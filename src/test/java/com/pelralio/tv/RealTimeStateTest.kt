/*
 * Checks that operator changes made on the backend reach a device that is already running. Each
 * test first activates the device and reaches Home, then operatorSets changes the device record on
 * the backend and advances the main looper's clock so that scheduled polling comes due. Assertions
 * poll, either for visible text or for the repository's lists and channels. Maintenance,
 * suspended, blocked and waiting states each get their own screen, and an active state with a list
 * address replaces the stored lists.
 */
package com.pelralio.tv

import androidx.compose.ui.test.onAllNodesWithText
import com.pelralio.tv.data.DataRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The operator's changes reach a running device through EstadoTiempoRealManager and move it. */
@RunWith(RobolectricTestRunner::class)
class RealTimeStateTest : AppTest() {

    private fun startActivated() {
        operatorActivates()
        launch()
        // Reaching Home shows that activation and the first list download are done.
        waitText("TV en Vivo")
    }

    /** The operator's change, then the next poll of the device. */
    private fun operatorSets(fields: JSONObject) {
        // The uuid ties the fields to this device's record on the backend.
        operator("dispositivo", fields.put("uuid", uuid))
        // Moves the main looper's clock 11 seconds ahead, so delayed work posted there, such as
        // the next poll, comes due.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
    }

    /**
     * Substring matching accepts the text inside a longer string.
     */
    private fun showing(text: String) = waitPolling { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun maintenanceSuspendedAndActiveAgainMoveTheDevice() {
        startActivated()
        operatorSets(JSONObject().put("estado", "mantenimiento").put("mensaje", "Volvemos a las 18:00"))
        showing("Mantenimiento")
        showing("Volvemos a las 18:00")

        operatorSets(JSONObject().put("estado", "suspendido").put("mensaje", "Servicio en pausa"))
        showing("Servicio Suspendido")

        // Written before the operator points the device at this address, so the download finds it.
        m3u("nueva.m3u", Triple("Canal Nuevo", "Noticias", "http://127.0.0.1:1/live/u/p/9.m3u8"))
        operatorSets(JSONObject().put("estado", "activo").put("url", "${backend.url}/archivos/nueva.m3u").put("nombre", "Lista nueva"))
        showing("TV en Vivo")
        // The list under the new address replaces the old one.
        waitPolling { runBlocking { DataRepository(context).getAllPlaylistsSync() }.map { it.name } == listOf("Lista nueva") }
        click("TV en Vivo")
        waitText("Canal Nuevo")
    }

    /** The operator's list changes under the same address; a repository is made at each look, as each screen opened makes one. */
    @Test
    fun newListVersionReachesTheDevice() {
        startActivated()
        m3u("remota.m3u", Triple("Canal Nuevo", "Noticias", "http://127.0.0.1:1/live/u/p/9.m3u8"))
        // Nothing changes in the record but the state. The new list comes only from the file
        // rewritten under the old address.
        operatorSets(JSONObject().put("estado", "activo"))
        waitPolling {
            val repository = DataRepository(context)
            val names = runBlocking { repository.getAllPlaylistsSync().flatMap { repository.getChannelsByPlaylistSync(it.id) }.map { it.name } }
            // Exact equality requires the old channels to be gone, not just the new one to be
            // present.
            names == listOf("Canal Nuevo")
        }
        click("TV en Vivo")
        waitText("Canal Nuevo")
    }

    @Test
    fun blockedDeviceLosesItsLists() {
        startActivated()
        operatorSets(JSONObject().put("estado", "bloqueado").put("mensaje", "Equipo bloqueado por el operador"))
        showing("Dispositivo Bloqueado")
        showing("Equipo bloqueado por el operador")
        // Blocking must also empty the stored lists.
        waitPolling { runBlocking { DataRepository(context).getAllPlaylistsSync() }.isEmpty() }
        assertEquals("bloqueado", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun waitingShowsTheCode() {
        startActivated()
        // An empty list address together with the waiting state.
        operatorSets(JSONObject().put("estado", "esperando_configuracion").put("url", ""))
        showing("Esperando activación")
        // The code shown must be the one the backend holds for this uuid.
        showing(backend.devices.getValue(uuid).getString("codigo_activacion"))
    }
}
