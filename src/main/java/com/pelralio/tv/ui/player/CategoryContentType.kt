/*
 * Turns a content-type function on category strings into one that takes list indices.
 */
package com.pelralio.tv.ui.player

internal class CategoryContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
