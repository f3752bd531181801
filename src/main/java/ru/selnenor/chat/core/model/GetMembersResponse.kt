/*
 * Members plus room details; every field is nullable and defaults to null, so keys missing from
 * the JSON stay null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class GetMembersResponse(val members: List<ChatMember>? = null, @SerializedName("room_type") val roomType: String? = null, @SerializedName("avatar_url") val avatarUrl: String? = null, val description: String? = null, @SerializedName("member_limit") val memberLimit: Int? = null)
