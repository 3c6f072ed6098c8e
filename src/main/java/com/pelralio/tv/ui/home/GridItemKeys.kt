/*
 * Turns a per-item key function into the index-based key lookup that a grid needs.
 */
package com.pelralio.tv.ui.home

internal class GridItemKeys(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
