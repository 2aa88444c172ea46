/*
 * Turns a per-item key function into an index-based key lookup over a list.
 */
package com.garsavik.android.ui

internal class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
