/*
 * Passes the id, which may be null, unchanged to the view model's toggleLike.
 */
package com.garsavik.android

internal suspend fun toggleLikeFor(
    model: GameViewModel,
    id: String?,
) {
    model.toggleLike(id)
}
