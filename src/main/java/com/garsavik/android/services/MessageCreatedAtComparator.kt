/*
 * Comparator that sorts messages by createdAt in ascending order, using compareValues.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Message

internal class MessageCreatedAtComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.createdAt, b.createdAt)
}
