package com.pelralio.tv.ui.player

import com.pelralio.tv.data.Channel

// Calcula a key do item a partir do índice e do canal correspondente.
internal class IndexedItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * Gives the key both index and channel, so repeated channels can still get distinct keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
