/*
 * Launches the app with one stored list and drives the home dashboard. It checks that every tile
 * displays, that TV en Vivo plays the first live channel and later the last channel saved for the
 * list, and that Películas opens only the movies. It also checks that Actualizar lista rereads the
 * M3U file and reports success or a missing file by toast, read through ShadowToast.
 */
package com.pelralio.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelralio.tv.data.DataRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The dashboard's tiles and its refresh of the first list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class HomeTest : AppTest() {
    /**
     * Id of the list added before each test, used to read its channels and to save its last
     * channel.
     */
    private var listId = 0

    @Before
    fun addList() {
        listId = runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
    }

    @Test
    fun dashboardShowsEveryTile() {
        launch()
        waitText("Mi lista")
        listOf("TV en Vivo", "Películas", "Series", "Favoritos", "Radio Online", "Guía EPG", "Mis Listas",
            "Configuración", "Actualizar lista").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun liveTvOpensTheFirstLiveChannelThenTheLastWatched() {
        launch()
        waitText("Mi lista")
        click("TV en Vivo")
        waitPlaying(UNO_URL)
        waitText("Canal Uno")
        // Playing a channel records its name in the global last-channel preference.
        compose.waitUntil(15_000) { prefs().getString("last_channel_name_global", "") == "Canal Uno" }
        compose.onNodeWithContentDescription("Atrás").performClick()
        // Saving Canal Dos as this list's last channel makes the next tap on TV en Vivo open it
        // instead of the first live channel.
        runBlocking { DataRepository(context).saveLastChannel(listId, "Canal Dos", DOS_URL) }
        click("TV en Vivo")
        waitPlaying(DOS_URL)
    }

    @Test
    fun moviesTileOpensTheMoviesOfTheList() {
        launch()
        waitText("Mi lista")
        click("Películas")
        waitText("Pelicula Uno")
        assertTrue(shown("Accion"))
        // The movies screen shows neither live nor series channels, nor their groups.
        listOf("Canal Uno", "Serie Uno S01E01", "Noticias", "Dramas").forEach { assertTrue(it, !shown(it)) }
    }

    @Test
    fun refreshRereadsTheListAndReportsAMissingFile() {
        launch()
        waitText("Mi lista")
        val file = File(folder.root, "lista.m3u")
        // Appends a channel to the file the list came from, so only a reread can find it.
        file.appendText("#EXTINF:-1 group-title=\"Noticias\",Canal Tres\nhttp://127.0.0.1:1/live/user/pass/3.ts\n")
        click("Actualizar lista")
        compose.waitUntil(15_000) { channels(listId).any { it.name == "Canal Tres" } }
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Lista actualizada correctamente" }
        file.delete()
        click("Actualizar lista")
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Error: El archivo de lista local no existe") }
        // After the failed refresh the list still holds the five channels it had, Canal Tres
        // included: a failed reread leaves stored channels untouched.
        assertEquals(5, channels(listId).size)
    }
}
