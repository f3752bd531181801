/*
 * A page of room media messages; hasMore is read from the has_more key, and counts may be null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class RoomMediaResponse(
    val messages: List<Message>? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val counts: RoomMediaCounts? = null
)
