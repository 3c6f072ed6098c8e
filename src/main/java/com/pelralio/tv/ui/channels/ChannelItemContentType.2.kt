package com.pelralio.tv.ui.channels

internal class ChannelItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type for position idx, from the item at that position; a null result is passed on
     * unchanged.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
