package com.pelralio.tv.ui.channels

/**
 * Key function that gives every item a null key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
