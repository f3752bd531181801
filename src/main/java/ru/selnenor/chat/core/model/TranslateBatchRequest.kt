/*
 * Request body asking for several messages, listed by id, to be translated into one target
 * language.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class TranslateBatchRequest(
    @SerializedName("message_ids") val messageIds: List<String>,
    @SerializedName("target_lang") val targetLang: String,
)
