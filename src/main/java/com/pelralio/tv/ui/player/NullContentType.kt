/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.pelralio.tv.ui.player

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
