/*
 * Models one chat room as read by Gson, mapping snake_case JSON keys onto camelCase properties. It
 * combines data shared by the room with fields describing the current viewer's state, such as
 * accept state, hiding, last read message, pinning and wallpaper.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers must supply id, type, name and createdAt. Omitted optional arguments give
 * unreadCount 0, activeCall false, myAcceptState "accepted" and null for every other field.
 */
data class ChatRoom(
    val id: String,
    val type: String,
    val name: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val description: String? = null,
    val members: List<ChatMember>? = null,
    @SerializedName("last_message") val lastMessage: Message? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("created_at") val createdAt: String,
    // Per-viewer fields.
    @SerializedName("my_accept_state") val myAcceptState: String? = "accepted",
    @SerializedName("my_hidden_at") val myHiddenAt: String? = null,
    @SerializedName("my_last_read_message_id") val myLastReadMessageId: String? = null,
    @SerializedName("pinned_order") val pinnedOrder: Int? = null,
    @SerializedName("allowed_reactions") val allowedReactions: List<String>? = null,
    @SerializedName("auto_delete_ttl") val autoDeleteTtl: Int? = null,
    // Room wallpaper.
    @SerializedName("wallpaper_preset_id") val wallpaperPresetId: String? = null,
    @SerializedName("wallpaper_color") val wallpaperColor: String? = null,
    @SerializedName("wallpaper_image_url") val wallpaperImageUrl: String? = null,
    @SerializedName("active_call") val activeCall: Boolean = false,
)
