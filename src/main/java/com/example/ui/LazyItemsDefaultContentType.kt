package com.example.ui

// Default content type for list items: every item maps to null.
internal object LazyItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
