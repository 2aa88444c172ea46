package com.garsavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Its RowScope receiver limits use to Row-scoped slots, such as Button content.
 */
object ComposableSingletonsHowToPlaySheet {
    // Label of the close button in the how-to-play sheet
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Stäng")
    }
}
