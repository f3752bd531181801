/*
 * Holds translated text with its target language; nullable sourceLang defaults to null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class MessageTranslation(
    val text: String,
    @SerializedName("target_lang") val targetLang: String,
    @SerializedName("source_lang") val sourceLang: String? = null,
)
