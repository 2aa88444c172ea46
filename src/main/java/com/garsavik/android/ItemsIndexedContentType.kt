package com.garsavik.android

class ItemsIndexedContentType(
    private val items: List<FunFactEntry>,
) : (Int) -> Any? {

    /**
     * Every valid index yields null. An index outside items still throws.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
