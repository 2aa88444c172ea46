/*
 * Renders one lazy-list item for a given index. It looks up the entry in items and wraps it in an
 * entrance animation that fades in and slides in. It then hands the entry to
 * FunFactVisibilityContent together with the shared funFacts, likeCache and onToggleLike. The
 * object holds these lists and the callback, and the list invokes it once for each item it
 * composes.
 */
package com.garsavik.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Pair

class FunFactItemContent(
    private val items: List<FunFactEntry>,
    private val column: ColumnScope,
    private val funFacts: List<FunFactEntry>,
    private val likeCache: Map<String, Pair<Int, Boolean>>,
    private val onToggleLike: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // remember keeps this state across recompositions, so the animation plays once each time
        // the item enters composition, because the state starts at false and targets true.
        val visibleState = remember {
            MutableTransitionState(false).apply {
                // Start animation immediately.
                targetState = true
            }
        }
        // The column receiver selects the ColumnScope overload of AnimatedVisibility.
        with(column) {
            // Both parts run for 250 ms, and initialOffsetY returns the item's full height, so the
            // entry starts one full height below its place.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(
                    animationSpec = tween(durationMillis = 250),
                ) + slideInVertically(
                    initialOffsetY = { it },
                    animationSpec = tween(durationMillis = 250),
                ),
            ) {
                FunFactVisibilityContent(
                    entry = item,
                    index = index,
                    funFacts = funFacts,
                    likeCache = likeCache,
                    onToggleLike = onToggleLike,
                )
            }
        }
    }
}
