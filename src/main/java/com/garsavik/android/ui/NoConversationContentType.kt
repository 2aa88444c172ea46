package com.garsavik.android.ui

// Default content type for lazy list items: always null.
object NoConversationContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
