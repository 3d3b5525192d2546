/*
 * Returns the key for the string at an index through the key lambda.
 */
package com.example.ui

internal class KeyedItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
