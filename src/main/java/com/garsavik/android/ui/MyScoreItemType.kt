/*
 * Gives every score row a null content type; the items lookup still throws for an invalid index.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.GameScore

internal class MyScoreItemType(
    private val items: List<GameScore>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
