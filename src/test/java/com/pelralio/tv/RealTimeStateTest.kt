package com.pelralio.tv

import com.pelralio.tv.data.DataRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 13: the operator's changes reach a running device through EstadoTiempoRealManager and move it. */
@RunWith(RobolectricTestRunner::class)
class RealTimeStateTest : AppTest() {

    private fun startActivated() {
        sampleList("remota.m3u")
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "activo")
            .put("url", "${backend.url}/archivos/remota.m3u").put("nombre", "Lista del operador"))
        launch()
        waitText("TV en Vivo")
    }

    /** The operator's change, then the next poll of the device. */
    private fun operatorSets(fields: JSONObject) {
        operator("dispositivo", fields.put("uuid", uuid))
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
    }

    private fun channelNames() = runBlocking {
        DataRepository(context).getAllPlaylistsSync().flatMap { channels(it.id) }.map { it.name }
    }

    @Test
    fun maintenanceSuspendedAndActiveAgainMoveTheDevice() {
        startActivated()
        operatorSets(JSONObject().put("estado", "mantenimiento").put("mensaje", "Volvemos a las 18:00"))
        waitText("Mantenimiento")
        waitText("Volvemos a las 18:00")

        operatorSets(JSONObject().put("estado", "suspendido").put("mensaje", "Servicio en pausa"))
        waitText("Servicio Suspendido")

        m3u("nueva.m3u", Triple("Canal Nuevo", "Noticias", "http://127.0.0.1:1/live/u/p/9.m3u8"))
        operatorSets(JSONObject().put("estado", "activo").put("url", "${backend.url}/archivos/nueva.m3u").put("nombre", "Lista nueva"))
        waitText("TV en Vivo")
    }

    @Test
    fun blockedDeviceLosesItsLists() {
        startActivated()
        operatorSets(JSONObject().put("estado", "bloqueado").put("mensaje", "Equipo bloqueado por el operador"))
        waitText("Dispositivo Bloqueado")
        waitText("Equipo bloqueado por el operador")
        compose.waitUntil(10_000) { runBlocking { DataRepository(context).getAllPlaylistsSync() }.isEmpty() }
        assertEquals("bloqueado", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun newListVersionIsDownloadedAndWaitingShowsTheCode() {
        startActivated()
        m3u("remota.m3u", Triple("Canal Nuevo", "Noticias", "http://127.0.0.1:1/live/u/p/9.m3u8"))
        operatorSets(JSONObject().put("estado", "activo"))
        compose.waitUntil(20_000) { compose.waitForIdle(); channelNames() == listOf("Canal Nuevo") }

        operatorSets(JSONObject().put("estado", "esperando_configuracion").put("url", ""))
        waitText("Esperando activación")
        waitText(backend.devices.getValue(uuid).getString("codigo_activacion"))
    }
}
