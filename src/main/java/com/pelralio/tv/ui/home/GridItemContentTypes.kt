/*
 * Maps a grid index to a content type by passing the item at that index to contentType.
 */
package com.pelralio.tv.ui.home

internal class GridItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
