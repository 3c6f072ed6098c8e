/*
 * Suspends 600 ms, then clears the flag; cancellation during the wait leaves it set.
 */
package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideForwardAnimation(showForwardAnimation: MutableState<Boolean>) {
    delay(600)
    showForwardAnimation.value = false
}
