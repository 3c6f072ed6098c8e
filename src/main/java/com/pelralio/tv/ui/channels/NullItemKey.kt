/*
 * Key function that returns null for any item, whatever it is.
 */
package com.pelralio.tv.ui.channels

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
