package ru.selnenor.chat.core.viewmodel

/**
 * Where the GIF endpoints live: the chat API [baseUrl] that the `gif/search` and `gif/trending`
 * paths are joined to.
 */
data class GifConfig(
    val baseUrl: String,
)
