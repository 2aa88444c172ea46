/*
 * Renders one leaderboard row for a lazy list index by looking the entry up in items, then draws a
 * thin indented divider below it.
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

import com.garsavik.android.models.LeaderboardEntry

internal class LeaderboardItem(
    private val items: List<LeaderboardEntry>,
    private val leaderboard: List<LeaderboardEntry>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, before anything is drawn.
        val entry = this.items[index]
        LeaderboardRow(entry)
        // Divider between rows, except after the last one
        if (index < this.leaderboard.size - 1) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 47.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )
        }
    }
}
