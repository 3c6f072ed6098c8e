package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Interpreta cliques do controle remoto no botão Voltar / Seta Direita e fecha a lista lateral.
 */
class BackKeyHandler(
    private val showSidebarList: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Only the Back or Right arrow key-down is consumed and hides the sidebar, so the later key-up
     * is not consumed and one press closes the list once; other keys return false so they
     * propagate.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (keyEvent.type == KeyEventType.KeyDown &&
            (keyEvent.key == Key.Back || keyEvent.key == Key.DirectionRight)) {
            showSidebarList.value = false
            true
        } else false
    }
}
