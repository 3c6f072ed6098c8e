/*
 * Mirrors the music-stream volume into Compose state: on each volume-change broadcast it reads the
 * current level and sets muted when that level is zero.
 */
package com.pelralio.tv.ui.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import androidx.compose.runtime.MutableState

/**
 * Monitoreo de cambios de volúmen
 */
class VolumeReceiver(
    private val audioManager: AudioManager,
    private val currentVolume: MutableState<Int>,
    private val isMuted: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent's stream extras are not read, so a change on any stream re-reads the music
        // volume.
        if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
            currentVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Mute is inferred only from level 0, not from the stream's separate mute flag.
            isMuted.value = currentVolume.value == 0
        }
    }
}
