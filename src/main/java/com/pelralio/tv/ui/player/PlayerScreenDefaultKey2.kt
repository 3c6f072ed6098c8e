package com.pelralio.tv.ui.player

/**
 * Always returns null, whatever item it is given.
 */
private fun PlayerScreenDefaultKey2(item: Any?) = null
