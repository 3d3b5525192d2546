package com.example.ui

/**
 * Ignores its argument and yields null for every item, so no item gets its own key.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
