/*
 * Holds a batch translation reply parsed by Gson, mapping the target_lang key to targetLang.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class TranslateBatchResponse(
    @SerializedName("target_lang") val targetLang: String,
    val items: List<TranslateBatchItem> = emptyList()
)
