/*
 * Turns an (index, entry) key function into a per-index key by looking the entry up in items.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.LeaderboardEntry

internal class LeaderboardItemKey(
    private val key: (Int, LeaderboardEntry) -> Any,
    private val items: List<LeaderboardEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
