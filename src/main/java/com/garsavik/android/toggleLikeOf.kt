/*
 * Suspending wrapper that toggles the like for id through the view model.
 */
package com.garsavik.android

internal suspend fun toggleLikeOf(
    model: GameViewModel,
    id: String?,
) {
    model.toggleLike(id)
}
