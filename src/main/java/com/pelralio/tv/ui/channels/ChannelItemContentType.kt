package com.pelralio.tv.ui.channels

/**
 * Maps a list index to the content type of the item there.
 */
internal class ChannelItemContentType(
    private val contentType: Function1<String, Void?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Content type for position index, from the item at that position; a null result is passed on
     * unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
