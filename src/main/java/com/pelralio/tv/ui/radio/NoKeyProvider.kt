/*
 * Index-to-key function that yields null for every index, so items are keyed by position.
 */
package com.pelralio.tv.ui.radio

private object NoKeyProvider : (Int) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Int): Any? = null
}
