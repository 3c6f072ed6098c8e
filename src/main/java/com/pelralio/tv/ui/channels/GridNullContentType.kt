/*
 * A content-type function that returns null for every grid item, so all items share one type.
 */
package com.pelralio.tv.ui.channels

private class GridNullContentType : (Any?)->Nothing? {
    
    override fun invoke(item: Any?): Nothing? = null
}
