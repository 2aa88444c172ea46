/*
 * Holds fully opaque ARGB color constants, visible only within this module.
 */
package com.garsavik.android.ui

import androidx.compose.ui.graphics.Color

internal object GameOverColors {
    val neonCyan = Color(0xFF00F5FF)
    val neonPurple = Color(0xFF7C4DFF)
    val neonMagenta = Color(0xFFE040FB)
    val green = Color(0xFF4CAF50)
    val red = Color(0xFFFF5252)
}
