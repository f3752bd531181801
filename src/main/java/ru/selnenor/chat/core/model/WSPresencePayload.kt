/*
 * Signals whether one user is online in a given room, using Gson snake_case keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSPresencePayload(
    @SerializedName("room_id") val roomId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("is_online") val isOnline: Boolean
)
