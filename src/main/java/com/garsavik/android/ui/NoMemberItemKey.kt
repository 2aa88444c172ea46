/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.garsavik.android.ui

internal object NoMemberItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
