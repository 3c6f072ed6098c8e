package com.pelralio.tv.ui.player

/**
 * Same mapping as PlayerScreenKeyLookup, from position to item key, with the same out-of-range
 * throw.
 */
private fun <T> PlayerScreenKeyLookup2(key: (T) -> Any, items: List<T>) = { index: Int -> key(items[index]) }
