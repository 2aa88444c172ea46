/*
 * Holds two fixed composable lambdas for the high scores sheet: a half-transparent white 22 dp
 * close icon and a white semi-bold button label.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each lambda is stored once in this object, so callers reuse the same instance; the label's
 * RowScope receiver means it fits only row-scoped content slots, such as a button's.
 */
object ComposableSingletonsHighScoresSheet {
    // Close icon shown in the high scores sheet header
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Stäng",
            modifier = Modifier.size(22.dp),
            tint = Color.White.copy(alpha = 0.5f)
        )
    }

    // Label of the button asking the player to create an account
    internal val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Skapa konto för att synas på topplistan",
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    }
}
