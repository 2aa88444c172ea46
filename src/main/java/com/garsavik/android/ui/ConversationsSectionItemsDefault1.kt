package com.garsavik.android.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object ConversationsSectionItemsDefault1 : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
