/*
 * Turns an index into a key by passing it and items[index] to key.
 */
package com.garsavik.android

class FunFactItemKey(
    private val key: (Int, FunFactEntry) -> Any,
    private val items: List<FunFactEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
