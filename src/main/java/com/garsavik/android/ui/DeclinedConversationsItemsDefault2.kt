package com.garsavik.android.ui

import kotlin.jvm.internal.Lambda

class DeclinedConversationsItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {

    /**
     * Returns the key of the item at index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
