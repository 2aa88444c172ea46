/*
 * Holds a fixed, ordered list of reaction emoji; some entries span several code points.
 */
package com.garsavik.android.models

object ReactionEmoji {
    val all = listOf(
        "👍", "👎", "❤️", "😍", "😂", "🤣", "😢", "😅",
        "😮", "🙄", "🤔", "👀", "💯", "🙏", "👏", "🔥",
        "🎉", "💀", "👻", "🏃", "🍺", "🍻", "🤮", "🥴",
        "😵", "🎓", "📚", "🎪", "🇸🇪", "🦁",
    )
}
