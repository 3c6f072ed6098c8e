package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class BackKeyHandler(
    private val showSidebarList: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Only the Back key-down is consumed and hides the sidebar; key-up and other keys return false
     * so they propagate.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.Back) {
            showSidebarList.value = false
            true
        } else false
    }
}
