package com.pelralio.tv.ui.player

import com.pelralio.tv.data.Channel

// Tipo de conteúdo padrão: lê o item e devolve nulo.
internal class IndexedItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the out-of-range check; every row shares one null content type.
        items[index]
        return null
    }
}
