/*
 * Keeps one lazily created disk cache for hero video previews and builds data source factories
 * that read through it. On a cache miss, they fetch over HTTP. Every factory shares the same
 * SimpleCache instance, because Media3 allows only one instance per cache directory.
 */
package com.pelralio.tv.ui.channels

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Caché LRU compartida para previews de Hero.
 */
object HeroCacheManager {
    @Volatile
    private var simpleCache: SimpleCache? = null

    /**
     * Synchronized makes the null check and the creation atomic, so concurrent callers cannot
     * build two caches on the same directory.
     */
    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (simpleCache == null) {
            val cacheDir = File(context.cacheDir, "hero_video_cache")
            // 40 × 1024 × 1024 = 41,943,040 bytes; once this is exceeded, the least recently used
            // cached spans are evicted.
            val evictor = LeastRecentlyUsedCacheEvictor(40L * 1024L * 1024L)
            val databaseProvider = StandaloneDatabaseProvider(context)
            simpleCache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        
        return checkNotNull(simpleCache)
    }

    fun buildCacheDataSourceFactory(context: Context): DataSource.Factory {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.0.0 Safari/537.36")
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)

        // On a cache error, the rest of the request bypasses the cache and reads from HTTP, with
        // 8-second connect and read timeouts.
        return CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

}
