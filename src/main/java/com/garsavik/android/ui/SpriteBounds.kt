package com.garsavik.android.ui

/**
 * Sprite extents in each direction; the totals give the overall width and height.
 */
internal data class SpriteBounds(
    val maxLeft: Float,
    val maxRight: Float,
    val maxTop: Float,
    val maxBottom: Float
) {
    /**
     * Widest reach left of the anchor plus widest reach right, which may come from different
     * frames, so any frame fits when drawn at the shared anchor.
     * With maxLeft 10 and maxRight 6, totalWidth is 16.
     */
    val totalWidth: Float get() = maxLeft + maxRight
    val totalHeight: Float get() = maxTop + maxBottom
}
