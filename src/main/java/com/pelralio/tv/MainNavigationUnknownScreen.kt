/*
 * Rejects any screen value by throwing IllegalStateException that names it, and never returns
 * normally.
 */
package com.pelralio.tv

internal object MainNavigationUnknownScreen : (Any?) -> Nothing {
    override fun invoke(screen: Any?): Nothing {
        throw IllegalStateException("Unknown screen $screen")
    }
}
