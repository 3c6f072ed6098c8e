/*
 * Sorts a playlist channel into live, movie or series by checking its lowercased URL and group
 * name. Path segments in the URL decide first. Next, a known video file extension at the end of
 * the query-stripped URL marks on-demand content, and the group name then picks series or movie.
 * Anything else falls through to live.
 */
package com.pelralio.tv.data

object ChannelClassifier {
    fun getChannelType(channel: Channel): ChannelType {
        val url = channel.url.lowercase()
        val groupName = channel.groupName.lowercase()
        // The query string is dropped so that a link such as .../film.mp4?token=x still ends with
        // .mp4 and matches the extension list.
        val urlNoQuery = url.substringBefore("?")

        // Order matters here: a URL containing both /movie/ and /live/ is classed as a movie.
        if (url.contains("/movie/") || url.contains("/movies/")) return ChannelType.MOVIE
        if (url.contains("/series/") || url.contains("/serie/")) return ChannelType.SERIES
        if (url.contains("/live/") || url.contains("/play/")) return ChannelType.LIVE

        val vodExtensions = listOf(
            ".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".webm",
            ".mpg", ".mpeg", ".m4v", ".3gp", ".divx", ".asf", ".ogv",
            ".rm", ".rmvb", ".vob", ".dvr-ms"
        )
        
        for (ext in vodExtensions) {
            if (urlNoQuery.endsWith(ext)) {
                // Group-name keywords are the only signal separating series files from movie files
                // once the extension has matched.
                val isSeries = groupName.contains("serie") || 
                               groupName.contains("series") || 
                               groupName.contains("show") || 
                               groupName.contains("season") || 
                               groupName.contains("novel") || 
                               groupName.contains("telenovela") || 
                               groupName.contains("episodes") ||
                               url.contains("/series/") || 
                               url.contains("/serie/")
                
                return if (isSeries) ChannelType.SERIES else ChannelType.MOVIE
            }
        }

        // Por lo tanto, cualquier otro link, incluyendo .m3u8, udp://, rtp://, etc., 
        // será considerado un canal EN VIVO (LIVE).
        return ChannelType.LIVE
    }
}
