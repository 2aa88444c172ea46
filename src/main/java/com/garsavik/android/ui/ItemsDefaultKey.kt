package com.garsavik.android.ui

/** Default per-item lambda for lazy items: returns null for every item. */
internal object ItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Null means no custom key or content type, so the lazy list uses its defaults.
     */
    override fun invoke(it: Any?): Any? = null
}
