/*
 * Turns an index into its item's content type through the given lambda.
 */
package com.example.ui

internal class BlockItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
