/*
 * Writes an XMLTV guide into the test folder and sets it as epg_url in prefs, either through the
 * test backend's URL or as a plain file path. Each test then opens the Guía EPG screen and checks
 * the now/next lines, the message after a failed refresh, or the message when no URL is set. A
 * list is added before each test, and the activity is closed and given time to settle after it.
 * All programme times are built from `start`, so the "now" programme always spans the present
 * moment.
 */
package com.pelralio.tv

import androidx.compose.ui.test.onAllNodesWithText
import com.pelralio.tv.data.DataRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guide refreshed from the EPG URL of the settings, now/next by tvg-id, a channel opened. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class EpgTest : AppTest() {
    private val minute = 60_000L
    /**
     * Rounds the clock down to the minute, then goes back 30 minutes: at 10:17:45, start is
     * 09:47:00, so start to start+60 min covers now and the next programme begins 30 minutes
     * later.
     */
    private val start = System.currentTimeMillis() / minute * minute - 30 * minute

    @Before
    fun addList() {
        runBlocking { DataRepository(context).addPlaylist("Mi lista", sampleList().path) }
    }

    /** Each row reads its programmes on IO: those reads end before the base closes the database. */
    @After
    fun closeBeforeTheDatabase() {
        scenario?.close()
        scenario = null
        Thread.sleep(500)
    }

    /** An XMLTV guide in the test folder for the list's tvg-ids (canal.uno, canal.dos), dates in UTC. */
    private fun guide(): File {
        // Formatted in UTC with the "Z" pattern, so each date carries "+0000" and the guide reads
        // the same in any device zone.
        val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun programme(channel: String, from: Long, to: Long, title: String) =
            "<programme start=\"${xmltv.format(Date(from))}\" stop=\"${xmltv.format(Date(to))}\" channel=\"$channel\">" +
                "<title lang=\"es\">$title</title><desc>De $title</desc></programme>\n"
        return File(folder.root, "guia.xml").apply {
            // Madrugada ends exactly at start, so it is already over; canal.dos has no channel
            // element, yet its programme still shows, since matching goes by the programme's
            // channel attribute.
            writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n<channel id=\"canal.uno\"><display-name>Canal Uno</display-name></channel>\n" +
                programme("canal.uno", start - 60 * minute, start, "Madrugada") +
                programme("canal.uno", start, start + 60 * minute, "Noticias del día") +
                programme("canal.uno", start + 60 * minute, start + 120 * minute, "Deportes al día") +
                programme("canal.dos", start, start + 60 * minute, "Partido en vivo") +
                "</tv>\n")
        }
    }

    /**
     * Formats in the device's zone and locale, to build the exact text expected on screen.
     */
    private fun hhmm(millis: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    @Test
    fun guideShowsNowAndNextByTvgIdAndOpensTheChannel() {
        guide()
        prefs().edit().putString("epg_url", "${backend.url}/archivos/guia.xml").commit()
        launch()
        click("Guía EPG")
        // The "Ahora" line shows start and end, while the "Después" line shows only the start.
        waitText("Ahora: Noticias del día (${hhmm(start)} - ${hhmm(start + 60 * minute)})")
        waitText("Después: Deportes al día (${hhmm(start + 60 * minute)})")
        waitText("Ahora: Partido en vivo")
        assertTrue(shown("De Noticias del día"))
        // Madrugada ended at start, so it is neither now nor next.
        assertFalse(shown("Madrugada"))
        // Pelicula Uno and the series have no programmes under their tvg-ids.
        assertEquals(2, compose.onAllNodesWithText("Sin información de programación").fetchSemanticsNodes().size)
        click("Canal Dos")
        waitPlaying(DOS_URL)
    }

    @Test
    fun aFailedRefreshIsShownAndTheGuideKept() {
        val file = guide()
        // A plain file path instead of a URL, so deleting the file later makes the refresh fail.
        prefs().edit().putString("epg_url", file.path).commit()
        launch()
        click("Guía EPG")
        waitText("Ahora: Noticias del día")
        file.delete()
        click("Actualizar EPG")
        waitText("Error al actualizar la EPG: El archivo EPG local no existe: ${file.path}")
        // After the failed refresh, the earlier programmes are still shown, in exactly one row.
        assertEquals(1, compose.onAllNodesWithText("Ahora: Noticias del día", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun withoutAnEpgUrlTheGuideSaysSo() {
        launch()
        click("Guía EPG")
        waitText("No hay URL de EPG configurada. Agréguela en Configuración.")
        waitText("Canal Uno")
        // With no URL there is no refresh button, but the channels are still listed.
        assertFalse(shown("Actualizar EPG"))
    }
}
