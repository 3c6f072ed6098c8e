/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelralio.tv.ui.channels

object ChannelsItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
