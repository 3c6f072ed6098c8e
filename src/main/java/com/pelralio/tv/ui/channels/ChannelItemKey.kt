package com.pelralio.tv.ui.channels

/**
 * Maps a list index to the key computed from the item there.
 */
internal class ChannelItemKey(
    private val key: Function1<String, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * Key for position index, taken by applying key to the item at that position; index must be
     * within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
