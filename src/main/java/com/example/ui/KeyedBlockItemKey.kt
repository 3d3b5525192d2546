/*
 * Returns the key for the item at an index, using the key lambda.
 */
package com.example.ui

internal class KeyedBlockItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
