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

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only KeyDown counts, so the later KeyUp is not consumed and one press closes the list
        // once. Right arrow closes the list just as Back does.
        val consumed = keyEvent.type == KeyEventType.KeyDown && 
                (keyEvent.key == Key.DirectionRight || keyEvent.key == Key.Back)
        
        if (consumed) {
            setShowSidebarList(showSidebarList, false)
        }
        
        // Returning false for every other key lets it reach other handlers.
        return consumed
    }

}
