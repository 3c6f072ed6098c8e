/*
 * Feeds XMLTV text to EpgParser.parse as a byte stream and checks the programmes it returns. Dates
 * with a numeric zone become UTC epoch millis, dates without one are read in the device's default
 * zone after trimming, and a programme is kept only if it has a non-empty channel and a readable
 * start.
 */
package com.pelralio.tv

import com.pelralio.tv.data.EpgParser
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EpgParser: XMLTV dates with and without a zone, and which programmes are kept. */
@RunWith(RobolectricTestRunner::class)
class EpgParserTest {
    private fun parse(xml: String) = EpgParser.parse(xml.byteInputStream())

    @Test
    fun datesReadTheirZoneOrTheDevicesOne() {
        val programs = parse("""
            <tv>
              <programme start="20240101120000 +0100" stop="20240101133000 -0300" channel="a"><title>Zona</title></programme>
              <programme start="  20240101120000  " stop="20240101130000" channel="b"><title>Local</title></programme>
            </tv>""")
        assertEquals(1704106800000L, programs[0].startTime) // 11:00 UTC
        // The stop carries its own zone: 13:30 at -0300 is 16:30 UTC, so start and stop of one
        // programme may use different offsets.
        assertEquals(1704126600000L, programs[0].endTime) // 16:30 UTC
        val local = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        // The expected value comes from a SimpleDateFormat in the default zone, so this holds in
        // any zone; the spaces around the start attribute show the value is trimmed.
        assertEquals(local.parse("20240101120000")!!.time, programs[1].startTime)
        assertEquals(local.parse("20240101130000")!!.time, programs[1].endTime)
    }

    @Test
    fun programmesNeedAChannelAndAStart() {
        val programs = parse("""
            <tv>
              <channel id="a"><display-name>Canal A</display-name></channel>
              <programme start="20240101120000 +0000" stop="20240101130000 +0000"><title>Sin canal</title></programme>
              <programme start="20240101120000 +0000" channel=""><title>Canal vacío</title></programme>
              <programme stop="20240101130000 +0000" channel="a"><title>Sin inicio</title></programme>
              <programme start="mañana" channel="a"><title>Inicio ilegible</title></programme>
              <PROGRAMME start="20240101120000 +0000" channel="a"><Title>Sin fin</Title><category>Cine</category><DESC>Texto</DESC></PROGRAMME>
            </tv>""")
        // Of five programmes only the upper-case one is kept: no channel, an empty channel, no
        // start and an unreadable start are each dropped, while tag names match in any case.
        assertEquals(1, programs.size)
        val kept = programs.single()
        assertEquals("a", kept.channelTvgId)
        assertEquals("Sin fin", kept.title)
        assertEquals("Texto", kept.description)
        // With no stop attribute, endTime stays 0.
        assertEquals(0L, kept.endTime)
    }
}
