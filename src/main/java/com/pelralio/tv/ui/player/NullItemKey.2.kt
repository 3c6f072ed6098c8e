package com.pelralio.tv.ui.player

private object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves Compose to key the item by its position.
     */
    override fun invoke(value: Any?): Any? = null
}
