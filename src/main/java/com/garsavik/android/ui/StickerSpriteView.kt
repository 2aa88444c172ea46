/*
 * Draws an animated sticker by cutting frames out of one sprite sheet loaded from the app's assets
 * and scaling them into a square box. spriteData maps a frame index to a sheet rectangle and an
 * anchor offset. calculateBounds combines those offsets over all of a sticker's frames, so every
 * frame shares one anchor point and one scale. StickerSpriteView loads the sheet, steps the frame
 * index on a timer and draws the current frame, showing an emoji picked by sticker id whenever no
 * frame can be drawn.
 */
package com.garsavik.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.Sticker
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/**
 * Any index not listed gets one shared default rectangle at the sheet's origin, so an unknown
 * index draws that area instead of failing.
 */
private fun spriteData(index: Int): SpriteData = when (index) {
    33 -> SpriteData(104, 119, 12, 31, 7, 31)
    34 -> SpriteData(88, 119, 16, 30, 3, 30)
    35 -> SpriteData(70, 119, 18, 30, 3, 30)
    36 -> SpriteData(50, 119, 20, 30, 3, 30)
    37 -> SpriteData(28, 119, 22, 30, 3, 30)
    38 -> SpriteData(0, 119, 28, 30, 6, 30)
    45 -> SpriteData(0, 181, 12, 27, 4, 27)
    46 -> SpriteData(12, 181, 15, 31, 4, 31)
    47 -> SpriteData(27, 181, 16, 31, 5, 31)
    48 -> SpriteData(43, 181, 17, 31, 6, 31)
    49 -> SpriteData(60, 181, 18, 31, 6, 31)
    50 -> SpriteData(78, 181, 17, 31, 6, 31)
    51 -> SpriteData(95, 181, 20, 31, 6, 31)
    52 -> SpriteData(115, 181, 27, 31, 6, 31)
    53 -> SpriteData(142, 181, 23, 31, 6, 31)
    64 -> SpriteData(187, 0, 14, 32, 7, 32)
    70 -> SpriteData(198, 32, 27, 32, 9, 32)
    78 -> SpriteData(173, 133, 23, 32, 7, 32)
    79 -> SpriteData(196, 128, 20, 37, 7, 37)
    80 -> SpriteData(216, 131, 24, 34, 17, 34)
    81 -> SpriteData(173, 168, 25, 34, 7, 34)
    82 -> SpriteData(198, 165, 19, 37, 12, 37)
    83 -> SpriteData(217, 170, 23, 32, 16, 32)
    98 -> SpriteData(116, 121, 18, 29, 8, 29)
    99 -> SpriteData(134, 136, 28, 14, 8, 14)
    100 -> SpriteData(116, 166, 28, 14, 20, 14)
    101 -> SpriteData(144, 151, 18, 29, 10, 29)
    110 -> SpriteData(299, 2, 12, 29, 7, 29)
    118 -> SpriteData(290, 32, 11, 30, 5, 30)
    119 -> SpriteData(301, 33, 12, 29, 5, 29)
    120 -> SpriteData(225, 96, 16, 27, 6, 27)
    121 -> SpriteData(242, 96, 18, 27, 6, 27)
    122 -> SpriteData(260, 96, 19, 27, 11, 27)
    123 -> SpriteData(279, 96, 16, 27, 6, 27)
    124 -> SpriteData(295, 96, 18, 27, 6, 27)
    132 -> SpriteData(240, 127, 11, 33, 5, 33)
    135 -> SpriteData(281, 127, 23, 33, 5, 33)
    136 -> SpriteData(304, 127, 22, 33, 5, 33)
    137 -> SpriteData(326, 123, 16, 37, 5, 37)
    else -> SpriteData(0, 0, 20, 30, 10, 30)
}

/**
 * Ids not listed share one generic emoji.
 */
private fun emojiFallback(stickerId: String): String = when (stickerId) {
    "student_drink" -> "🍺"
    "student_puke"  -> "🤮"
    "student_fall"  -> "😵"
    "farbror_hit"   -> "🦯"
    "moran_throw"   -> "🍖"
    "vera_kiss"     -> "💋"
    else            -> "🎮"
}

/**
 * Finds the largest reach on each side of the anchor across all frames, so a box sized to it fits
 * every frame. A frame with w 12 and hx 7 reaches 7 left and 5 right. An empty list gives all
 * zeros, but then only the emoji is drawn.
 */
private fun calculateBounds(sprites: List<Int>): SpriteBounds {
    var maxLeft = 0f
    var maxRight = 0f
    var maxTop = 0f
    var maxBottom = 0f
    for (s in sprites) {
        val d = spriteData(s)
        maxLeft = max(maxLeft, d.hx.toFloat())
        maxRight = max(maxRight, (d.w - d.hx).toFloat())
        maxTop = max(maxTop, d.hy.toFloat())
        maxBottom = max(maxBottom, (d.h - d.hy).toFloat())
    }
    return SpriteBounds(maxLeft, maxRight, maxTop, maxBottom)
}

@Composable
fun StickerSpriteView(
    sticker: Sticker,
    modifier: Modifier = Modifier,
    spriteSize: Dp = 96.dp
) {
    val context = LocalContext.current
    var spriteBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var currentFrameIndex by remember { mutableStateOf(0) }

    // Keyed on Unit, so the sheet is read once while the view stays composed; a failed open or
    // decode is caught by runCatching and leaves the bitmap null, keeping the emoji.
    LaunchedEffect(Unit) {
        runCatching {
            context.assets.open("gamecore/assets/sprites_transparent.png")
                .use { BitmapFactory.decodeStream(it) }
        }.onSuccess { spriteBitmap = it }
    }

    // Each new sticker starts from its first frame.
    LaunchedEffect(sticker.id) { currentFrameIndex = 0 }

    // Advances frames; non-looping stickers stay on their last frame.
    LaunchedEffect(sticker.id, sticker.sprites.size, sticker.loop, spriteBitmap) {
        // Because spriteBitmap is a key, this effect runs again once the sheet arrives.
        if (spriteBitmap == null || sticker.sprites.isEmpty()) return@LaunchedEffect
        delay(sticker.frameDurationMs(currentFrameIndex))
        while (true) {
            // Looping wraps, so with 3 frames index 2 goes to 0; otherwise it is clamped at 2 and
            // the loop keeps waiting on the last frame.
            currentFrameIndex = if (sticker.loop) {
                (currentFrameIndex + 1) % sticker.sprites.size
            } else {
                min(currentFrameIndex + 1, sticker.sprites.size - 1)
            }
            delay(sticker.frameDurationMs(currentFrameIndex))
        }
    }

    // Shared by all frames so the anchor does not jump as frames change.
    val bounds = remember(sticker.sprites) { calculateBounds(sticker.sprites) }

    Box(
        // The sticker's name is what screen readers say for it.
        modifier = modifier.size(spriteSize).semantics { contentDescription = sticker.name },
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local so the null check smart-casts the delegated state.
        val bitmap = spriteBitmap
        // getOrNull turns an index left from a longer frame list, or an empty list, into null and
        // thus the fallback.
        val spriteIndex = sticker.sprites.getOrNull(currentFrameIndex)

        if (bitmap == null || spriteIndex == null) {
            Text(emojiFallback(sticker.id), fontSize = 48.sp)
            return@Box
        }

        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        val data = spriteData(spriteIndex)

        Canvas(modifier = Modifier.size(spriteSize)) {
            val frameSize = spriteSize.toPx()
            // Fits the combined bounds on the tighter axis: a 96 px frame with bounds 48 wide by
            // 32 high gives min(2, 3) = 2.
            val scale = min(frameSize / bounds.totalWidth, frameSize / bounds.totalHeight)
            // With maxLeft 10 and maxRight 6 at scale 2, anchorX is 48 + 4 = 52, so the union of
            // frames spans 32 to 64 and is centered.
            val anchorX = frameSize / 2f + (bounds.maxLeft - bounds.maxRight) * scale / 2f
            val anchorY = frameSize / 2f + (bounds.maxTop - bounds.maxBottom) * scale / 2f
            val drawW = data.w * scale
            val drawH = data.h * scale
            // Puts the frame's own anchor offset on the shared anchor point.
            val left = anchorX - data.hx * scale
            val top = anchorY - data.hy * scale

            // Coordinates are truncated to whole pixels, and FilterQuality.None keeps pixel edges
            // sharp when scaling.
            drawImage(
                image = imageBitmap,
                srcOffset = IntOffset(data.x, data.y),
                srcSize = IntSize(data.w, data.h),
                dstOffset = IntOffset(left.toInt(), top.toInt()),
                dstSize = IntSize(drawW.toInt(), drawH.toInt()),
                filterQuality = FilterQuality.None
            )
        }
    }
}
