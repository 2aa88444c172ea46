/*
 * Draws one fun-fact entry inside an animated visibility block, with a layout that depends on the
 * entry's type. A regular entry shows markdown text, followed by a divider unless it is at or past
 * the last position of funFacts. A float fact shows bordered markdown text and, when it has a
 * float id, a like counter read from likeCache. Tapping the counter sends that id to onToggleLike.
 * The shown count and colour change only when a new likeCache reaches this function.
 */
package com.garsavik.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

@Composable
fun AnimatedVisibilityScope.FunFactVisibilityContent(
    entry: FunFactEntry,
    index: Int,
    funFacts: List<FunFactEntry>,
    likeCache: Map<String, Pair<Int, Boolean>>,
    onToggleLike: (String) -> Unit,
) {
    when (entry) {
        is FunFactEntry.Regular -> Column {
            Text(
                text = markdownToAnnotatedString(entry.text),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
            )
            // With 3 funFacts, lastIndex is 2, so indexes 0 and 1 get a divider and index 2 gets
            // none.
            if (index < funFacts.lastIndex) {
                Divider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color.White.copy(alpha = 0.08f),
                )
            }
        }
        is FunFactEntry.FloatFact -> {
            // The cache pair holds the count first and the liked flag second. A missing id or
            // cache entry counts as not liked with 0 likes. For example, (7, true) shows "♥ 7" in
            // red.
            val isFloatLiked = entry.floatId?.let { likeCache[it] }?.second ?: false
            val floatLikeCount = entry.floatId?.let { likeCache[it] }?.first ?: 0
            val likeColor = if (isFloatLiked) Color(0xFFE53935) else Color.White.copy(alpha = 0.45f)

            // Padding comes before border, so the 2 dp outline sits inside a 16 dp horizontal and
            // 4 dp vertical margin.
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .border(
                        width = 2.dp,
                        color = Color.White.copy(alpha = 0.55f),
                        shape = RoundedCornerShape(4.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inner padding keeps the text 9 dp from the sides of the outline and 7 dp from
                // its top and bottom.
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 7.dp)) {
                    Text(
                        text = markdownToAnnotatedString(entry.description),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                    // A like needs a float id, so a fact without one shows no like row.
                    entry.floatId?.let { floatId ->
                        Text(
                            text = "♥ $floatLikeCount",
                            color = likeColor,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { onToggleLike(floatId) }.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
