package com.pelralio.tv

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry key equal to the default content key of the entry.
 */
internal object MainNavigationEntryKey8 : (Any) -> Any {
    override fun invoke(entry: Any): Any = defaultContentKey(entry)
}
