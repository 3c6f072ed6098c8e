/*
 * Streams an XML programme guide through a pull parser and collects one EpgProgram per programme
 * element. Title and description are filled from that element's child tags. A single
 * currentProgram is built at the programme start tag and is kept at its end tag only if it has a
 * channel id and a positive start time. Timestamps are tried against the zoned pattern first and
 * then the plain one.
 */
package com.pelralio.tv.data

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object EpgParser {
    private val dateFormats = listOf(
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    )

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(inputStream: InputStream): List<EpgProgram> {
        val programs = ArrayList<EpgProgram>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        var eventType = parser.eventType
        var currentProgram: EpgProgram? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val tagName = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (tagName?.equals("programme", ignoreCase = true) == true) {
                        val channelId = parser.getAttributeValue(null, "channel")
                        val startStr = parser.getAttributeValue(null, "start")
                        val stopStr = parser.getAttributeValue(null, "stop")
                        
                        // An absent or unparseable start becomes 0, so the entry is dropped at the
                        // end tag. A bad stop also becomes 0, but that entry is still kept.
                        val startMillis = parseDate(startStr) ?: 0L
                        val stopMillis = parseDate(stopStr) ?: 0L
                        
                        currentProgram = EpgProgram(
                            channelId,
                            "",
                            "",
                            startMillis,
                            stopMillis
                        )
                    } else if (currentProgram != null && tagName != null) {
                        if (tagName.equals("title", ignoreCase = true)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() continues after the title.
                            currentProgram.title = parser.nextText()
                        } else if (tagName.equals("desc", ignoreCase = true)) {
                            currentProgram.description = parser.nextText()
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (tagName?.equals("programme", ignoreCase = true) == true && currentProgram != null) {
                        if (!currentProgram.channelTvgId.isNullOrEmpty() && currentProgram.startTime > 0) {
                            programs.add(currentProgram)
                        }
                        currentProgram = null
                    }
                }
            }
            eventType = parser.next()
        }
        return programs
    }

    private fun parseDate(dateStr: String?): Long? {
        if (dateStr == null) return null
        val cleanStr = dateStr.trim()
        for (format in dateFormats) {
            try {
                // The zoned pattern throws when the text has no zone after the space, so a plain
                // timestamp falls through to the unzoned pattern. That pattern reads the time in
                // the default time zone.
                return format.parse(cleanStr)?.time
            } catch (e: Exception) {
                // Ignore and try next format
            }
        }
        return null
    }
}
