package com.garsavik.android.ui

/**
 * Internal, so HowToPlayBlock can use it; ordinals follow the declaration order shown.
 */
internal enum class HowToPlayBlockKind {
    SECTION,
    SUBSECTION,
    PARAGRAPH
}
