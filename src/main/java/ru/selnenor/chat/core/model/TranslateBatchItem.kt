/*
 * One per-message entry of a batch translation, keyed by message_id.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults leave every field except messageId empty or false.
 */
data class TranslateBatchItem(
    @SerializedName("message_id") val messageId: String,
    val text: String = "",
    @SerializedName("source_lang") val sourceLang: String = "",
    val cached: Boolean = false,
    val error: String = "",
)
