/*
 * Turns a per-item key function into an index lookup over a fixed item list.
 */
package com.pelralio.tv.ui.radio

import com.pelralio.tv.data.RadioItem

internal class KeyLookup(
    private val key: (RadioItem) -> Any,
    private val items: List<RadioItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
