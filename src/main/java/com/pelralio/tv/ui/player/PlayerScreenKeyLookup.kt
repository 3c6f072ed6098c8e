/*
 * Wraps a list and a key function into an index-to-key lookup.
 */
package com.pelralio.tv.ui.player

private fun <T> PlayerScreenKeyLookup(key: (T) -> Any, items: List<T>) = { index: Int -> key(items[index]) }
