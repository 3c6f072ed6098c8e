/*
 * Drives the app against the BackendStandIn server under Robolectric. Each test activates the
 * device with its list, has the operator attach an ad to the device record, then watches for the
 * "Publicidad" node and reads back the event states the server recorded. Time moves by idling the
 * main looper, which lets the app's status polls run and ad timers expire. The ad controller and
 * the real-time manager keep state across tests, so each test is cleaned up after it runs.
 */
package com.pelralio.tv

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.pelralio.tv.data.AdvertisingConfig
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.PublicidadController
import com.pelralio.tv.data.sendEventReport
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** An ad set by the operator shows over the app, ends as its settings say and is reported. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class AdvertisingTest : AppTest() {

    /** An activated device with its list, and the ad image the stand-in serves. */
    @Before
    fun activatedDevice() {
        sampleList()
        // The device record is active, with its list served from the test folder; each test then
        // waits for "Mi lista" before acting.
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "activo")
            .put("url", "${backend.url}/archivos/lista.m3u").put("nombre", "Mi lista"))
        // Written to the folder the server serves under /archivos, where operatorSendsAd's default
        // media_url points.
        File(folder.root, "anuncio.png").writeBytes(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
    }

    /** The controller is shared by the whole run: no ad is left showing or pending for the next test. */
    @After
    fun noAdLeft() {
        // All three steps are needed: the record would otherwise keep handing out the ad, the
        // private static pending flow is reset through reflection, and any ad still on screen is
        // interrupted.
        backend.devices[uuid]?.remove("advertising")
        @Suppress("UNCHECKED_CAST")
        (EstadoTiempoRealManager::class.java.getDeclaredField("_pendingInstantAd").apply { isAccessible = true }
            .get(null) as MutableStateFlow<AdvertisingConfig?>).value = null
        PublicidadController.interruptActiveAd()
    }

    /** The operator sets an ad on this device; the next status checks bring it. */
    private fun operatorSendsAd(key: String, vararg fields: Pair<String, Any>) {
        // The defaults describe one showing of a 60-second image without a close button. Both ids
        // use key, so each test's ad is distinct. Extra fields replace defaults through put; for
        // example, "display_seconds" to 2 replaces 60.
        val ad = JSONObject().put("has_ad", true).put("command_id", key).put("schedule_occurrence_id", key)
            .put("media_type", "png").put("media_url", "${backend.url}/archivos/anuncio.png")
            .put("display_seconds", 60).put("repeat_count", 1).put("show_close_button", false)
        fields.forEach { (name, value) -> ad.put(name, value) }
        operator("dispositivo", JSONObject().put("uuid", uuid).put("advertising", ad))
        // Two seconds of looper time let the next status polls pick up the ad before the wait for
        // it begins.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        compose.waitUntil(20_000) { adShown() }
    }

    private fun adShown() = compose.onAllNodesWithContentDescription("Publicidad").fetchSemanticsNodes().isNotEmpty()

    /** The states of the events the stand-in received, sorted (each is sent on its own). */
    private fun events() = operator("eventos").getJSONArray("eventos")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("estado") } }.sorted()

    /**
     * waitForIdle runs before each read so recomposition and pending work settle between polls of
     * the server.
     */
    private fun waitEvents(vararg expected: String) =
        compose.waitUntil(15_000) { compose.waitForIdle(); events() == expected.sorted() }

    @Test
    fun imageAdShowsForItsSecondsAndRepetitionsThenNotAgain() {
        launch()
        waitText("Mi lista")
        // With 2 seconds and 2 repetitions, two "Iniciada" events and one "Finalizada" are
        // expected. Advancing the looper 2 s leaves the ad still shown; another 2 s removes it.
        operatorSendsAd("imagen-1", "display_seconds" to 2, "repeat_count" to 2)
        assertFalse(compose.onAllNodesWithContentDescription("Cerrar publicidad").fetchSemanticsNodes().isNotEmpty())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        compose.waitForIdle()
        assertEquals(true, adShown())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        compose.waitUntil(10_000) { !adShown() }
        waitEvents("received", "Iniciada", "Iniciada", "Finalizada")

        // Later status answers still carry the same ad: it is not shown again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        repeat(20) { compose.waitForIdle(); Thread.sleep(50) }
        assertFalse(adShown())
        assertEquals(listOf("Finalizada", "Iniciada", "Iniciada", "received"), events())
    }

    @Test
    fun afterTheAppReopensAClosableAdIsHandledOnceAndClosedByTheUser() {
        launch()
        waitText("Mi lista")
        // Closing and relaunching checks that the new activity still handles the ad once, with a
        // single set of events.
        scenario!!.close()
        launch()
        waitText("Mi lista")
        operatorSendsAd("cerrable-1", "show_close_button" to true)
        compose.onNodeWithContentDescription("Cerrar publicidad").performClick()
        compose.waitUntil(10_000) { !adShown() }
        waitEvents("received", "Iniciada", "Cerrada")
    }

    @Test
    fun adOverThePlayerIsInterruptedWhenThePlayerCloses() {
        launch()
        click("TV en Vivo")
        waitPlaying(UNO_URL)
        operatorSendsAd("reproductor-1")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("Mis Listas")
        compose.waitUntil(10_000) { !adShown() }
        waitEvents("received", "Iniciada", "Interrumpida")
    }

    @Test
    fun videoAdThatCannotLoadReportsAnErrorAndLeaves() {
        launch()
        waitText("Mi lista")
        // falta.mp4 is never written to the folder, so loading the video fails.
        operatorSendsAd("video-1", "media_type" to "video/mp4", "media_url" to "${backend.url}/archivos/falta.mp4")
        waitPolling { "Error" in events() }
        compose.waitUntil(10_000) { !adShown() }
        assertEquals(listOf("Error", "Iniciada", "received"), events())
    }

    @Test
    fun eventReportRetriesServerErrorsButNotARejection() {
        // Failures are consumed in order: 503 and 500 fail the first two requests and the third
        // succeeds, giving 3. The added 400 is not retried, giving 4, and only "Iniciada" is
        // recorded.
        backend.eventFailures.addAll(listOf(503, 500))
        runBlocking { PublicidadController.sendEventReport(JSONObject().put("estado", "Iniciada")) }
        assertEquals(3, backend.eventRequests.get())
        backend.eventFailures.add(400)
        runBlocking { PublicidadController.sendEventReport(JSONObject().put("estado", "Finalizada")) }
        assertEquals(4, backend.eventRequests.get())
        assertEquals(listOf("Iniciada"), events())
    }
}
