/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package com.pelralio.tv.ui.player

internal class PlayerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
