package com.garsavik.android.ui

/**
 * Private to this file; ordinals follow the declaration order shown.
 */
private enum class HowToPlayBlockKind {
    SECTION,
    SUBSECTION,
    PARAGRAPH
}
