/*
 * Kinds of content a message can carry.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageType {
    /**
     * Encoded as these lowercase strings rather than the constant names.
     */
    @SerialName("text") TEXT,
    @SerialName("rich") RICH,
    @SerialName("sticker") STICKER,
    @SerialName("score_card") SCORE_CARD,
    @SerialName("location") LOCATION,
}
