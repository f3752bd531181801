package ru.selnenor.chat.core.model

/** Модель геоданных: координаты и название места */
data class Geo(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val title: String? = null,
) {
    /**
     * Maps a null title to an empty string for callers that need non-null text.
     */
    val titleOrEmpty get() = title ?: ""
}
