package ru.selnenor.chat.ui.components

// Forwards the wheel index only when it points at an existing preset.
internal class DurationWheelIndexCollector(
    private val onIndexChanged: (Int) -> Unit,
) {
    suspend operator fun invoke(index: Int) {
        // Negative or past-the-end indices are dropped without calling the callback.
        if (index in DURATION_PRESETS.indices) {
            onIndexChanged(index)
        }
    }
}
