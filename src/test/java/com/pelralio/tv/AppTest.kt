package com.pelralio.tv

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EstadoTiempoRealManager
import com.pelralio.tv.data.IPTVDatabase
import com.pelralio.tv.stubs.BackendStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the app tests: the backend stand-in on loopback with the app pointed at it, a known
 * installation uuid, the app started from MainActivity, and waits on what the screen shows.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    lateinit var backend: BackendStandIn
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val uuid = "prueba-0001"

    @Before
    fun startBackend() {
        // An open database left by an earlier test in this process would still hold that test's
        // lists, so it is reset before anything else runs.
        resetDatabase()
        backend = BackendStandIn(folder.root).start()
        // Set before any launch, so the app's backend calls reach the loopback server started
        // above.
        System.setProperty("pelralio.backend", backend.url)
        // commit() writes synchronously, so the uuid is stored before the app reads it. Operator
        // calls use this same uuid to address the device.
        prefs().edit().putString("uuid_instalacion", uuid).commit()
    }

    @After
    fun stopAll() {
        // The activity is closed before the database is reset, so no screen is still reading the
        // instance that gets closed.
        scenario?.close()
        backend.stop()
        System.clearProperty("pelralio.backend")
        resetDatabase()
    }

    fun prefs() = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)

    /** Starts MainActivity as a new process would find it: no real-time state left from before. */
    fun launch(): ActivityScenario<MainActivity> {
        // The flow is static and outlives each test's activity. Without clearing it, a new
        // activity would first see the state an earlier test left behind.
        @Suppress("UNCHECKED_CAST")
        val flow = EstadoTiempoRealManager::class.java.getDeclaredField("_deviceStateFlow")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<Any?>
        flow.value = null
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** An operator call to the stand-in, as the operator's panel would make it. */
    fun operator(action: String, json: JSONObject = JSONObject()): JSONObject {
        val connection = URL("${backend.url}/operador/$action").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(json.toString().toByteArray()) }
        // A status of 400 or above makes inputStream throw, so a rejected operator call fails the
        // test here.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The operator activates the device with sampleList() as "Lista del operador". */
    fun operatorActivates() {
        sampleList("remota.m3u")
        operator("dispositivo", JSONObject().put("uuid", uuid).put("estado", "activo")
            .put("url", "${backend.url}/archivos/remota.m3u").put("nombre", "Lista del operador"))
    }

    /** The operator's list is stored once, with each of its channels. */
    fun assertOperatorListStored() {
        val repository = DataRepository(context)
        val playlists = runBlocking { repository.getAllPlaylistsSync() }
        assertEquals(listOf("Lista del operador"), playlists.map { it.name })
        // 4 is the number of entries in sampleList().
        assertEquals(4, runBlocking { repository.getChannelsByPlaylistSync(playlists[0].id) }.size)
    }

    /** "Reconfigurar" and "Borrar datos y reconfigurar": the lists and the activation are gone, and setup shows again. */
    fun assertReconfigured() {
        waitText("Configuración del dispositivo")
        assertTrue(runBlocking { DataRepository(context).getAllPlaylistsSync() }.isEmpty())
        // The empty default makes an absent key and an empty value pass alike.
        assertEquals("", prefs().getString("codigo_activacion", ""))
        assertEquals("", prefs().getString("modo_configuracion", ""))
    }

    /** An M3U list in the test folder, one entry per (name, group, url); served at backend.url/archivos/<name>. */
    fun m3u(fileName: String, vararg entries: Triple<String, String, String>): File =
        File(folder.root, fileName).apply {
            // The tvg-id is the lowercased name with spaces turned to dots: "Canal Uno" becomes
            // "canal.uno".
            writeText("#EXTM3U\n" + entries.joinToString("") { (name, group, url) ->
                "#EXTINF:-1 tvg-id=\"${name.lowercase().replace(' ', '.')}\" group-title=\"$group\",$name\n$url\n"
            })
        }

    /**
     * Two live channels, one movie with stream id 10 and one series episode. All of them point at
     * port 1 on loopback, which the tests never serve.
     */
    fun sampleList(fileName: String = "lista.m3u") = m3u(
        fileName,
        Triple("Canal Uno", "Noticias", UNO_URL),
        Triple("Canal Dos", "Deportes", DOS_URL),
        Triple("Pelicula Uno", "Accion", "http://127.0.0.1:1/movie/user/pass/10.mp4"),
        Triple("Serie Uno S01E01", "Dramas", "http://127.0.0.1:1/series/user/pass/20.mkv"),
    )

    /** Waits while the device's clock runs on, so its polls go on as on a device. */
    fun waitPolling(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each check moves the main looper's clock on by one second, so delayed polls run within
        // the 30 s real-time limit.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitForIdle()
        condition()
    }

    fun waitText(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        // Substring match, so a waitText call can name only part of a longer label.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        // Wait first, because onNodeWithText fails when no node, or more than one node, matches.
        waitText(text)
        compose.onNodeWithText(text, substring = true).performClick()
    }

    /** The Room instance is held for the process: each test starts with a new, empty database. */
    private fun resetDatabase() {
        val field = IPTVDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as IPTVDatabase?)?.close()
        // Clearing the field makes the next getDatabase build a new instance on an empty database.
        field.set(null, null)
    }
}
