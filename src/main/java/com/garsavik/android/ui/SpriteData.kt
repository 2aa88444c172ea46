package com.garsavik.android.ui

/**
 * Position, size and hotspot of a single sprite.
 * Source rectangle in the sprite sheet plus the anchor point (hx, hy) inside it.
 */
internal data class SpriteData(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val hx: Int,
    val hy: Int
)
