/*
 * Looks up the string at an index and returns its content type.
 */
package com.example.ui

internal class ItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
