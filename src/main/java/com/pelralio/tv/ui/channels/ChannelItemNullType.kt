/*
 * Gives every item a null content type, whatever its value.
 */
package com.pelralio.tv.ui.channels

internal object ChannelItemNullType : Function1<String, Void?> {
    override fun invoke(item: String): Void? {
        return null
    }
}
