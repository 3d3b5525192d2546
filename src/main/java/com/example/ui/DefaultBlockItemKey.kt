package com.example.ui

/**
 * Ignores its argument and always yields null, giving no per-item key.
 */
internal object DefaultBlockItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
