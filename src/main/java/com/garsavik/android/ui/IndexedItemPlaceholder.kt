package com.garsavik.android.ui

private class IndexedItemPlaceholder(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for out-of-range positions, though the item is discarded.
        items[index]
        return null
    }
}
