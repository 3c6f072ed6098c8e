/*
 * Turns a per-item span function into the index-based form a lazy grid takes. The span scope is
 * passed through along with the item at that index, and an index outside the list throws.
 */
package com.pelralio.tv.ui.channels

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?)->GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int)->GridItemSpan {
    
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
