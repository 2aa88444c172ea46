/*
 * Holds a serializable rich message made of a subtype string, a JSON payload and an optional
 * fallback text, and converts it into typed data. Each as-method first compares the subtype with a
 * RichSubtype value, then reads fields through the key-based payload helpers, which return null
 * when the payload is not a JSON object or a key is absent.
 */
package com.garsavik.android.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class RichMessageData(
    val subtype: String,
    val payload: JsonElement,
    val fallback: String? = null
) {
    // Helpers for payload access
    private val payloadObject: JsonObject?
        get() = payload as? JsonObject

    /**
     * A key holding JSON null gives null, but one holding a nested object or array makes
     * jsonPrimitive throw instead.
     */
    fun payloadString(key: String): String? =
        payloadObject?.get(key)?.jsonPrimitive?.contentOrNull

    /**
     * Numbers written as text that is not a whole number, such as "3.5", give null.
     */
    fun payloadInt(key: String): Int? =
        payloadObject?.get(key)?.jsonPrimitive?.intOrNull

    fun payloadDouble(key: String): Double? =
        payloadObject?.get(key)?.jsonPrimitive?.doubleOrNull

    /**
     * With a matching subtype a StickerData is returned even from an empty payload, its fields
     * then null.
     */
    fun asStickerData(): StickerData? {
        if (subtype != RichSubtype.STICKER.value) return null
        return StickerData(
            stickerId = payloadString("stickerId"),
            name = payloadString("name")
        )
    }

    fun asLocationData(): LocationData? {
        if (subtype != RichSubtype.LOCATION.value) return null
        // Both coordinates are required, so a missing or non-numeric one returns null.
        val lat = payloadDouble("latitude") ?: return null
        val lng = payloadDouble("longitude") ?: return null
        return LocationData(
            latitude = lat,
            longitude = lng,
            accuracy = payloadDouble("accuracy"),
            timestamp = payloadString("timestamp"),
            placeName = payloadString("placeName")
        )
    }

    /**
     * Every field is optional here, so any score_card message yields an object.
     */
    fun asScoreCardData(): ScoreCardData? {
        if (subtype != RichSubtype.SCORE_CARD.value) return null
        return ScoreCardData(
            score = payloadInt("score"),
            leftScore = payloadInt("leftScore"),
            rightScore = payloadInt("rightScore"),
            gameOverReason = payloadString("gameOverReason"),
            timestamp = payloadString("timestamp")
        )
    }
}
