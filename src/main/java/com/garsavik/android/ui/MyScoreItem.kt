/*
 * Renders one of the user's score rows for a lazy list index, numbering it from one and drawing an
 * indented divider beneath it.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garsavik.android.models.GameScore

internal class MyScoreItem(
    private val items: List<GameScore>,
    private val scores: List<GameScore>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val score = this.items[index]
        // The number shown is the position plus one, so index 0 displays as 1 and index 4 displays
        // as 5.
        ScoreRow(index + 1, score)
        // Divider between rows, except after the last one
        if (index < this.scores.size - 1) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 42.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )
        }
    }
}
