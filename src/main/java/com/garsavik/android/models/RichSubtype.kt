/*
 * Maps subtype strings to constants; fromValue returns null for unknown strings.
 */
package com.garsavik.android.models

enum class RichSubtype(val value: String) {
    STICKER("sticker"),
    LOCATION("location"),
    SCORE_CARD("score_card");

    companion object {
        fun fromValue(value: String): RichSubtype? = entries.find { it.value == value }
    }
}
