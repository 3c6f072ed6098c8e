package com.pelralio.tv.ui.player

/**
 * Resolves the LazyColumn item content type for the item at a given index.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any? {
    /**
     * A null content type puts the item into the default reuse group.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
