package ru.selnenor.chat.core.viewmodel

/**
 * Reaction emojis that need Premium: every reaction in the picker after the first row of eight
 * free ones. A refused reaction with one of these shows the upsell instead of a silent failure.
 */
val CHAT_PREMIUM_REACTION_EMOJIS: Set<String> = setOf(
    "😱", "🎉", "🤩", "😢", "🙏", "👌", "🤣", "💯",
    "⚡", "🏆", "💔", "🤝", "🤗", "😎", "🦄", "🍾",
    "😈", "🤬", "🤮", "🥱", "💩", "👎",
)
