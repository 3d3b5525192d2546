package com.example.ui

// Maps a grid index to the key of the item at that index.
internal class GridItemsKeyLookup<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Index must lie within items or this throws IndexOutOfBoundsException; keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
