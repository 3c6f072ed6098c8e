/*
 * Gives an index-based key by passing items[index] to the key lambda.
 */
package com.pelralio.tv.ui.player

internal class PlayerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
