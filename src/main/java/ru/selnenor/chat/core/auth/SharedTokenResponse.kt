package ru.selnenor.chat.core.auth

/**
 * Refresh reply; Gson matches these field names to the snake_case JSON keys.
 */
internal data class SharedTokenResponse(
    val access_token: String,
    val refresh_token: String,
)
