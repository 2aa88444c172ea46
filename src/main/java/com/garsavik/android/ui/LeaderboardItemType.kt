/*
 * Gives every leaderboard row a null content type; the items lookup still throws for an invalid
 * index.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.LeaderboardEntry

internal class LeaderboardItemType(
    private val items: List<LeaderboardEntry>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
