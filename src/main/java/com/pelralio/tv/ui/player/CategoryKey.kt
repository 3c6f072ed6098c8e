package com.pelralio.tv.ui.player

// Calcula a key do item a partir da categoria no índice.
internal class CategoryKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the category at index before applying the caller's key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
