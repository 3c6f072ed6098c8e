/*
 * Returns null for every item, whatever it is passed.
 */
package com.pelralio.tv.ui.player

private fun PlayerScreenDefaultKey(item: Any?) = null
