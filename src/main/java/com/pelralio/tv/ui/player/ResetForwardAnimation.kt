package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hilangkan efek forward setelah durasi tertentu */
suspend fun resetForwardAnimation(showForwardAnimation: MutableState<Boolean>) {
    // After 600 ms the forward effect is hidden; cancelling the caller skips the reset.
    delay(600)
    showForwardAnimation.value = false
}
