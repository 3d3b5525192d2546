/*
 * A single shared instance fits any parameter typed as a function from item to content type.
 */
package com.example.ui

/**
 * Ignores its argument and yields null for every item, so all items share one content type.
 */
internal object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
