/*
 * Wraps a list and a content-type function into an index-to-type lookup.
 */
package com.pelralio.tv.ui.player

private fun <T> PlayerScreenContentTypeLookup(contentType: (T) -> Any?, items: List<T>) = { index: Int -> contentType(items[index]) }
