package com.pelralio.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// ========================================================================
// Implementações Explícitas de Interfaces Funcionais (Zero Lambdas/Classes Anônimas)
// ========================================================================

/**
 * Atualiza o estado de foco do item da lista de canais.
 */
class FocusChangeHandler(
    private val isItemFocused: MutableState<Boolean>
) : (FocusState) -> Unit {

    /**
     * Runs on every focus change, so the state follows both gaining and losing focus. isFocused is
     * false when only a child holds focus.
     */
    override fun invoke(focusState: FocusState) {
        isItemFocused.value = focusState.isFocused
    }

}
