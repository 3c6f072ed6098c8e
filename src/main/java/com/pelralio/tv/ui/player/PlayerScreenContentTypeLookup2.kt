package com.pelralio.tv.ui.player

/**
 * Same as PlayerScreenContentTypeLookup, a nullable content type per position.
 */
private fun <T> PlayerScreenContentTypeLookup2(contentType: (T) -> Any?, items: List<T>) = { index: Int -> contentType(items[index]) }
