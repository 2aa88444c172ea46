/*
 * Marks a message as alone, first, middle or last within a group.
 */
package com.garsavik.android.models

enum class MessageGroupPosition {
    SINGLE,
    FIRST,
    MIDDLE,
    LAST
}
