/*
 * Holds one composable lambda that draws a dimmed close icon; as a top-level value it is created
 * once and shared by every read.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The second argument is the icon's accessibility description, so screen readers announce it; the
 * tint uses half-opacity white.
 */
internal val aboutSheetCloseIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Stäng", Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.5f))
}
