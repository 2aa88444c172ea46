/*
 * Maps a list index to the content type the given function reports for that item.
 */
package com.garsavik.android.ui

internal class MemberItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
