/*
 * Reads an M3U playlist one line at a time and builds one Channel, tagged with the given playlist
 * id, from each #EXTINF header and the non-comment line that follows it. The header's attributes
 * and display name are held in local variables until a URL line uses them. After that, the
 * variables go back to their defaults. ChannelClassifier sets each channel's type before the
 * channel is added.
 */
package com.pelralio.tv.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object M3UParser {
    fun parse(playlistId: Int, inputStream: InputStream): List<Channel> {
        val channels = mutableListOf<Channel>()
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line = reader.readLine()

        var currentTvgId: String? = null
        var currentLogoUrl: String? = null
        var currentGroup = "Otros"
        var currentName = "Canal Sin Nombre"
        var hasExtInf = false

        // Each pattern captures everything between the quotes, so an empty attribute gives an
        // empty string, not null. For group-title this means the "Otros" default is not used.
        val tvgIdRegex = """tvg-id="([^"]*)"""".toRegex()
        val tvgLogoRegex = """tvg-logo="([^"]*)"""".toRegex()
        val groupTitleRegex = """group-title="([^"]*)"""".toRegex()

        while (line != null) {
            val trimmedLine = line.trim()
            if (trimmedLine.startsWith("#EXTINF:")) {
                hasExtInf = true
                currentTvgId = tvgIdRegex.find(trimmedLine)?.groupValues?.getOrNull(1)
                currentLogoUrl = tvgLogoRegex.find(trimmedLine)?.groupValues?.getOrNull(1)
                currentGroup = groupTitleRegex.find(trimmedLine)?.groupValues?.getOrNull(1) ?: "Otros"
                // The name is the text after the last comma, so `#EXTINF:-1 tvg-id="x",My Channel`
                // gives "My Channel". A missing or trailing comma falls back to the default name.
                val lastComma = trimmedLine.lastIndexOf(',')
                currentName = if (lastComma != -1 && lastComma < trimmedLine.length - 1) {
                    trimmedLine.substring(lastComma + 1).trim()
                } else {
                    "Canal Sin Nombre"
                }
            } else if (trimmedLine.isNotEmpty() && !trimmedLine.startsWith("#")) {
                // A URL line with no pending #EXTINF is skipped. If two #EXTINF lines come in a
                // row, the second overwrites the first.
                if (hasExtInf) {
                    // It's the URL line
                    val channel = Channel(
                        playlistId = playlistId,
                        name = currentName,
                        url = trimmedLine,
                        groupName = currentGroup,
                        logoUrl = currentLogoUrl,
                        tvgId = currentTvgId
                    )
                    
                    // The type is set after construction so the classifier sees the fully filled
                    // channel.
                    channel.type = ChannelClassifier.getChannelType(channel).name
                    
                    channels.add(channel)
                    
                    // Reset state vars
                    hasExtInf = false
                    // Resetting here stops the next entry from inheriting the previous logo,
                    // tvg-id or group.
                    currentTvgId = null
                    currentLogoUrl = null
                    currentGroup = "Otros"
                    currentName = "Canal Sin Nombre"
                }
            }
            line = reader.readLine()
        }
        return channels
    }
}
