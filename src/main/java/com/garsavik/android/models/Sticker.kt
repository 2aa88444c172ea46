/*
 * Describes an animated sticker by its frames and per-frame timing, and keeps one list for the
 * whole process, loaded once from a bundled JSON asset and searched by id.
 */
package com.garsavik.android.models

import android.content.res.AssetManager
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Sticker(
    val id: String,
    val name: String,
    val sprites: List<Int>,
    val durations: List<Int>,
    val loop: Boolean
) {
    /** Duration in milliseconds for one frame; durations count 1/60 s ticks, 10 ticks when out of range. */
    fun frameDurationMs(frameIndex: Int): Long {
        val d = if (frameIndex in durations.indices) durations[frameIndex] else 10
        // Multiplies before dividing so integer math keeps precision: 10 ticks gives 10000 / 60 =
        // 166 ms, truncated.
        return d.toLong() * 1000L / 60L
    }

    companion object {
        private var _all: List<Sticker>? = null

        val all: List<Sticker>
            get() = _all ?: emptyList()

        fun initialize(assetManager: AssetManager) {
            // Loads at most once; a failed load stores an empty list, so later calls never retry.
            if (_all != null) return
            try {
                val json = assetManager.open("gamecore/assets/stickers.json")
                    .bufferedReader()
                    .use { it.readText() }
                _all = Json.decodeFromString<List<Sticker>>(json)
            } catch (e: Exception) {
                Log.e("Sticker", "Failed to load stickers.json", e)
                _all = emptyList()
            }
        }

        /**
         * Returns the first match when ids repeat, and null before initialize has run.
         */
        fun find(id: String): Sticker? = all.firstOrNull { it.id == id }
    }
}
