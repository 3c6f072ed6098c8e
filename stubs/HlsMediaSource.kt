// STAND-IN: media3's HLS module (media3-exoplayer-hls) is not served by the registries this build
// reaches. DefaultMediaSourceFactory loads this class by name for ".m3u8" items; without it the
// player throws on every HLS channel. This plain stand-in hands the item to the progressive source,
// so the app's own code (media item, errors, auto-retry) runs under the host; it plays no HLS.
package androidx.media3.exoplayer.hls

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

object HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory)
}
