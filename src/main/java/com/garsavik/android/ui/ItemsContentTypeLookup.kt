package com.garsavik.android.ui

/**
 * Lookup that returns the content type for the item at the given index of [items].
 */
internal class ItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; the content type comes from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
