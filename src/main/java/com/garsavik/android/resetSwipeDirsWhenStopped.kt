/*
 * When isRunning is false, replaces the swipe direction set with an empty one; otherwise leaves it
 * unchanged.
 */
package com.garsavik.android

import androidx.compose.runtime.MutableState

internal suspend fun resetSwipeDirsWhenStopped(
    isRunning: Boolean,
    swipeActiveDirs: MutableState<Set<String>>,
) {
    if (!isRunning) swipeActiveDirs.value = emptySet()
}
