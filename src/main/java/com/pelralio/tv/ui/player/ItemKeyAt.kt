package com.pelralio.tv.ui.player

/**
 * Resolves the LazyColumn item key for the item at a given index using the [key] closure and [items].
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
