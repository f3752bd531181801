/*
 * Names a new group room and lists member ids, sent as member_ids.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class CreateGroupRoomRequest(
    val name: String,
    @SerializedName("member_ids")
    val memberIds: List<String>,
)
