/*
 * Holds a single-message translation reply parsed by Gson, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class TranslateMessageResponse(
    val status: String,
    val text: String,
    @SerializedName("target_lang") val targetLang: String,
    @SerializedName("source_lang") val sourceLang: String = "",
    val cached: Boolean = false
)
