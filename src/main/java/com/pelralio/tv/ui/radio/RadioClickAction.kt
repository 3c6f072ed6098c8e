/*
 * Binds one radio item to a click callback so it can be passed as a no-argument lambda.
 */
package com.pelralio.tv.ui.radio

import com.pelralio.tv.data.RadioItem

internal class RadioClickAction(
    private val onRadioClick: (RadioItem) -> Unit,
    private val radio: RadioItem,
) : () -> Unit {
    override fun invoke() {
        onRadioClick(radio)
    }
}
