/*
 * Adapts a span function that takes a radio item into the index-based span callback a lazy grid
 * uses, reading from a fixed item list.
 */
package com.pelralio.tv.ui.radio

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.pelralio.tv.data.RadioItem

private class SpanLookup(
    private val span: (LazyGridItemSpanScope, RadioItem) -> GridItemSpan,
    private val items: List<RadioItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
