/*
 * Identifies a search match by id, with seq and createdAt given defaults.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class MessageSearchHit(
    val id: String,
    val seq: Long = 0L,
    @SerializedName("created_at") val createdAt: String = "",
)
