package com.pelralio.tv.ui.channels

internal class ChannelItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Key for position idx, taken by applying key to the item at that position; idx must be within
     * items.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
