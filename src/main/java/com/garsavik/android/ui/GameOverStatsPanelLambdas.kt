/*
 * Provides button-content lambdas with a RowScope receiver, so each must run inside a row such as
 * a button body. The share lambda lays out its icon, gap and text in order along that row.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White semibold 12 sp text.
 */
internal val gameOverLoginButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Logga in", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The 12 dp icon matches the 12 sp text height, and the 6 dp spacer separates them. Both use white
 * at 0.8 alpha, so they dim together.
 */
internal val gameOverShareButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, null, Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.8f))
    Spacer(Modifier.width(6.dp))
    Text("Dela poäng", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
}

/**
 * Black text, unlike the white text in the other two lambdas, at a smaller 11 sp size.
 */
internal val gameOverShowMessagesButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Visa meddelanden", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}
