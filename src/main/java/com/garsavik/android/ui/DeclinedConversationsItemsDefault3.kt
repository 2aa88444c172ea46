package com.garsavik.android.ui

import kotlin.jvm.internal.Lambda

class DeclinedConversationsItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * Returns the content type of the item at index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
