package com.pelralio.tv.ui.channels

/**
 * Maps a list index to the key computed from the item there.
 */
internal class ChannelItemKey(
    private val key: Function1<String, String?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
