package ru.selnenor.chat.core.model

import com.google.gson.JsonElement

/**
 * The new text of an edited message, with its formatting entities when it has any.
 */
data class EditMessageRequest(
    val content: String,
    val entities: JsonElement? = null,
)
