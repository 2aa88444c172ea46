/*
 * Gives every valid index a null content type; other indexes throw.
 */
package com.garsavik.android

class FunFactItemContentType(
    private val items: List<FunFactEntry>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
