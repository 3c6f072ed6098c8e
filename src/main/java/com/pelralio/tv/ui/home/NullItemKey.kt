/*
 * A key function that returns null for every item, whatever its value.
 */
package com.pelralio.tv.ui.home

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
