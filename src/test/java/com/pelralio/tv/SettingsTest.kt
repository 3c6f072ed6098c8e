/*
 * Tests the settings screen, one action per test, and checks each action's lasting result: saved
 * preferences, database rows, backend records, toasts and started intents. A list is saved before
 * every test so that launch reaches Home, where the settings entry is. The screen scrolls, so tap
 * waits for a control and brings it into view before clicking it. The version comparison is also
 * checked directly through UpdateManager against the version the backend reports.
 */
package com.pelralio.tv

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.EpgProgram
import com.pelralio.tv.data.IPTVDatabase
import com.pelralio.tv.data.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The settings screen, each action with its real result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class SettingsTest : AppTest() {

    /**
     * Runs before each test. A saved list sends startup to Home.
     */
    @Before
    fun addList() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
    }

    private fun openSettings() {
        launch()
        click("Configuración")
        waitText("Guía de programación (EPG)")
    }

    /** The screen scrolls: the control is brought into view before the click. */
    private fun tap(text: String) {
        waitText(text)
        compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    /**
     * Counts rows with a raw query on Dispatchers.IO, off the calling thread. use closes the
     * cursor.
     */
    private fun epgRows() = runBlocking(Dispatchers.IO) {
        IPTVDatabase.getDatabase(context).query("SELECT COUNT(*) FROM epg_programs", null).use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun epgUrlIsSavedAndTheCachedGuideCleared() {
        runBlocking(Dispatchers.IO) {
            // One cached program, so clearing the guide has something to remove.
            IPTVDatabase.getDatabase(context).iptvDao().insertEpgPrograms(listOf(EpgProgram("canal.uno", "Viejo", "", 1L, 2L)))
        }
        openSettings()
        // The spaces around the URL check that it is trimmed before being saved.
        compose.onNode(hasSetTextAction()).performTextInput("  ${backend.url}/archivos/guia.xml ")
        tap("Guardar EPG")
        waitText("Caché de EPG limpiado.")
        assertEquals("${backend.url}/archivos/guia.xml", prefs().getString("epg_url", ""))
        assertEquals(0, epgRows())
    }

    @Test
    fun connectionTestReportsTheBackendOrItsAbsence() {
        openSettings()
        tap("Probar conexión")
        // Only the start of the message is matched, since the response time varies.
        waitText("Conexión exitosa: el servidor respondió en")
        backend.stop()
        tap("Probar conexión")
        waitText("No se pudo conectar con el servidor")
    }

    @Test
    fun activationCodeIsRequestedWhenTheDeviceHasNone() {
        openSettings()
        // The device starts with no code and no backend record.
        waitText("Sin código asignado")
        tap("Obtener código")
        // Waits until the backend holds a record for this uuid, then reads the code it assigned.
        compose.waitUntil(15_000) { compose.waitForIdle(); backend.devices.containsKey(uuid) }
        val code = backend.devices.getValue(uuid).getString("codigo_activacion")
        waitText(code)
        // Once a code exists, the button to request one is gone.
        assertFalse(shown("Obtener código"))
        assertEquals(code, prefs().getString("codigo_activacion", ""))
        assertEquals("esperando_configuracion", prefs().getString("estado_dispositivo", ""))
    }

    @Test
    fun updateCheckSaysUpToDateOffersTheNewerVersionOrReportsItsError() {
        openSettings()
        tap("Buscar actualizaciones")
        // No version has been set on the backend, which counts as up to date.
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "La aplicación está al día" }
        operator("version", JSONObject().put("version", "1.1.0").put("url", "http://127.0.0.1:1/app.apk").put("notas", "Corrige la guía"))
        tap("Buscar actualizaciones")
        waitText("Actualización disponible")
        assertTrue(shown("Nueva versión: 1.1.0") && shown("Corrige la guía"))
        // Downloading hands the APK address to an ACTION_VIEW activity and closes the dialog.
        click("Descargar")
        waitGone("Actualización disponible")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:1/app.apk", intent.dataString)
        backend.stop()
        tap("Buscar actualizaciones")
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Error al buscar actualizaciones" }
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // The backend reports 1.10.0 to every check below.
        operator("version", JSONObject().put("version", "1.10.0"))
        fun newer(installed: String) = runBlocking { UpdateManager(context).checkForUpdates(installed).hasUpdate }
        // The parts compare as numbers: 10 is greater than 9, although the string "1.10" sorts
        // before "1.9".
        assertTrue(newer("1.9.3"))
        // The missing third part makes "1.10" equal to 1.10.0, so there is no update.
        assertFalse(newer("1.10"))
        // The prefix and suffix do not make the installed version count as older.
        assertFalse(newer("v1.10.0-beta"))
        // An installed version newer than the backend's offers no update.
        assertFalse(newer("1.10.1"))
    }

    @Test
    fun viewModeIsSavedWithANotice() {
        openSettings()
        // The "Móvil" choice is saved as "mobile".
        tap("Móvil")
        waitText("Modo de vista guardado. Reinicia para aplicar.")
        assertEquals("mobile", prefs().getString("view_mode", ""))
    }
}
