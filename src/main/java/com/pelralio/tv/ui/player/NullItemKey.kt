package com.pelralio.tv.ui.player

/**
 * Default lambda for a LazyColumn item that returns null for every item.
 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes LazyColumn fall back to position-based item identity.
     */
    override fun invoke(item: Any?): Any? = null
}
