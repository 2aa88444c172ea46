package com.garsavik.android.ui

/**
 * Data-class equality compares both kind and text.
 */
private data class HowToPlayBlock(val kind: HowToPlayBlockKind, val text: String)
