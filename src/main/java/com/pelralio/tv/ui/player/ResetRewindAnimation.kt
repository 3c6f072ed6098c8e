package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hilangkan efek rewind setelah durasi tertentu */
suspend fun resetRewindAnimation(showRewindAnimation: MutableState<Boolean>) {
    // After 600 ms the rewind effect is hidden; cancelling the caller skips the reset.
    delay(600)
    showRewindAnimation.value = false
}
