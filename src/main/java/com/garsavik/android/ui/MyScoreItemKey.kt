/*
 * Turns an (index, score) key function into a per-index key by looking the score up in items.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.GameScore

internal class MyScoreItemKey(
    private val key: (Int, GameScore) -> Any,
    private val items: List<GameScore>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
