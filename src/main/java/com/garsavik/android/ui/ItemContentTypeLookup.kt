/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.garsavik.android.ui

internal class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
