/*
 * Returns an entry's toString() text, so entries that print alike yield equal results.
 */
package com.pelralio.tv

internal object MainNavigationEntryKey : (Any) -> Any {
    override fun invoke(entry: Any): Any = entry.toString()
}
