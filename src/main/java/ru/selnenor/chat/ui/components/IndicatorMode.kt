package ru.selnenor.chat.ui.components

/**
 * What the round button over the chat list does: [Up] jumps to the oldest reaction the user has
 * not seen, [Down] returns to the newest message, [Hidden] shows no button.
 */
internal enum class IndicatorMode {
    Hidden,
    Up,
    Down,
}
