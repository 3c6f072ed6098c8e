/*
 * Test helpers for AppTest subclasses. They find what the player was given by searching the
 * activity's view tree, press remote keys through the decor view, and check on-screen texts by
 * exact match. They also read channels and favorites from the database synchronously.
 */
package com.pelralio.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.media3.ui.PlayerView
import com.pelralio.tv.data.DataRepository
import com.pelralio.tv.data.IPTVDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

const val UNO_URL = "http://127.0.0.1:1/live/user/pass/1.m3u8"
const val DOS_URL = "http://127.0.0.1:1/live/user/pass/2.m3u8"

/** The uri of the media item the player on screen was handed, if any. */
fun AppTest.playingUri(): String? {
    var uri: String? = null
    // onActivity runs the lambda on the main thread before returning, so uri is set by the time it
    // is read.
    scenario?.onActivity { uri = playerUri(it.window.decorView) }
    return uri
}

/**
 * Depth-first: the first PlayerView whose player has a media item wins, and the result is null
 * when none does.
 */
private fun playerUri(view: View): String? =
    (view as? PlayerView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerUri(g.getChildAt(it)) } }

fun AppTest.waitPlaying(uri: String) = compose.waitUntil(15_000) { playingUri() == uri }

/** One press of a remote's key, as the window receives it. */
fun AppTest.key(code: Int) = scenario!!.onActivity {
    it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
}

/**
 * Exact match, unlike waitText and click, which accept substrings.
 */
fun AppTest.shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun AppTest.waitGone(text: String) = compose.waitUntil(15_000) { !shown(text) }

fun AppTest.channels(playlistId: Int) = runBlocking { DataRepository(context).getChannelsByPlaylistSync(playlistId) }

fun AppTest.favorites() = runBlocking(Dispatchers.IO) { IPTVDatabase.getDatabase(context).iptvDao().getAllFavoritesSync() }

/**
 * Polls for up to 10 s, idling the main looper. A null value counts as not yet delivered, and if
 * none arrives the final !! throws.
 */
fun <T> LiveData<T>.await(): T {
    var value: T? = null
    val observer = Observer<T> { value = it }
    observeForever(observer)
    val end = System.currentTimeMillis() + 10_000
    while (value == null && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    removeObserver(observer)
    return value!!
}
