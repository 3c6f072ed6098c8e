/*
 * Adapts a per-item content-type function to the index-based form that lazy layouts call.
 */
package com.pelralio.tv.ui.radio

import com.pelralio.tv.data.RadioItem

internal class ContentTypeLookup(
    private val contentType: (RadioItem) -> Any?,
    private val items: List<RadioItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
