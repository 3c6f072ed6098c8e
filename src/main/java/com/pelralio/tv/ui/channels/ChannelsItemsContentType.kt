/*
 * Looks up a content type by list index instead of by item.
 */
package com.pelralio.tv.ui.channels

class ChannelsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
    /**
     * An argument that is not a Number throws ClassCastException.
     */
    override fun invoke(item: Any?): Any? = invoke((item as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
