/*
 * A content-type function that gives every item the same null type.
 */
package com.pelralio.tv.ui.channels

private class CategoryNullContentType : (Any?)->Nothing? {
    
    override fun invoke(item: Any?): Nothing? = null
}
