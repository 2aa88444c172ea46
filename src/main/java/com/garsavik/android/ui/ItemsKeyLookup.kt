package com.garsavik.android.ui

/**
 * Lookup that returns the key for the item at the given index of [items].
 */
internal class ItemsKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
