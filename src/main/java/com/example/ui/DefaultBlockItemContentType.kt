/*
 * Lets block lists pass one shared instance where a per-item content type function is expected.
 */
package com.example.ui

/**
 * Ignores its argument and always yields null, so every block shares one content type.
 */
internal object DefaultBlockItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
