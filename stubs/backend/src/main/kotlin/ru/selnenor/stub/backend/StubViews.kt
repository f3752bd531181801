/*
 * Backend stand-in (stubs/backend), not the product's server: state rendered as the app's DTOs.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * Renders state as the JSON the app's DTOs read (their `@SerializedName` names), seen by a given
 * viewer: privacy hides last-seen and phone, per-member fields show only in the viewer's own entry,
 * and per-viewer message fields (reaction seen, own poll votes) follow the viewer.
 */
class StubViews(private val store: StubStore, private val hub: EventHub) {

    fun me(u: UserAccount): JsonObject = JsonKit.obj(
        "user_id" to u.id,
        "role" to u.role,
        "email" to u.email,
        "display_name" to u.displayName,
        "name" to u.name,
        "last_name" to u.lastName,
        "username" to u.username,
        "phone" to u.phone,
        "phone_visible" to u.phoneVisible,
        "birth_date" to u.birthDate,
        "birth_date_visible" to u.birthDateVisible,
        "about" to u.about,
        "avatar_icon" to u.avatarIcon,
        "avatar_url" to u.avatarUrl,
        "is_test_account" to u.isTestAccount,
    )

    fun publicUser(u: UserAccount): JsonObject = JsonKit.obj(
        "user_id" to u.id,
        "username" to u.username,
        "display_name" to u.label(),
        "role" to u.role,
        "avatar_icon" to u.avatarIcon,
        "avatar_url" to u.avatarUrl,
    )

    fun preview(u: UserAccount?): JsonObject = JsonKit.obj(
        "user_id" to u?.id.orEmpty(),
        "display_name" to u?.label().orEmpty(),
        "username" to u?.username.orEmpty(),
        "role" to u?.role.orEmpty(),
    )

    fun peerProfile(u: UserAccount, viewer: String): JsonObject {
        val now = store.now()
        val seen = store.allows(u, "last_seen", viewer)
        return JsonKit.obj(
            "user_id" to u.id,
            "display_name" to u.label(),
            "username" to u.username,
            "role" to u.role,
            "avatar_icon" to u.avatarIcon,
            "avatar_url" to u.avatarUrl,
            "about" to u.about,
            "phone" to if (u.phoneVisible && store.allows(u, "phone", viewer)) u.phone else "",
            "birth_date" to if (u.birthDateVisible || viewer == u.id) u.birthDate else "",
            "is_online" to (seen && hub.isOnline(u.id)),
            "last_seen_at" to if (seen) u.lastSeenAt else null,
            "is_premium" to u.isPremium(now),
            "emoji_status" to u.activeEmoji(now).ifEmpty { null },
            "is_bot" to u.isBot,
        )
    }

    fun member(room: RoomState, m: RoomMember, viewer: String): JsonObject {
        val u = store.users[m.userId]
        val now = store.now()
        val seen = u != null && store.allows(u, "last_seen", viewer)
        val own = m.userId == viewer
        return JsonKit.obj(
            "user_id" to m.userId,
            "name" to (u?.label() ?: "Deleted account"),
            "email" to if (own || (u != null && viewer in store.guardiansOf(u.id))) u?.email.orEmpty() else "",
            "username" to u?.username,
            "avatar_icon" to u?.avatarIcon,
            "avatar_url" to u?.avatarUrl,
            "role" to m.role,
            "user_role" to (u?.role ?: "parent"),
            "is_bot" to (u?.isBot == true),
            "is_online" to (seen && hub.isOnline(m.userId)),
            "last_seen_at" to if (seen) u?.lastSeenAt else null,
            "joined_at" to m.joinedAt,
            "accept_state" to m.acceptState,
            "hidden_at" to if (own) m.hiddenAt else null,
            "notification_level" to if (own) m.notificationLevel else null,
            "muted_until" to if (own) m.mutedUntil?.takeIf { it.isAfter(now) } else null,
            "is_premium" to (u?.isPremium(now) == true),
            "emoji_status" to u?.activeEmoji(now)?.ifEmpty { null },
        )
    }

    /** Messages [viewer] may see in [room], oldest first. */
    fun visible(room: RoomState, viewer: String): List<StoredMessage> {
        val m = room.members[viewer] ?: return emptyList()
        return room.messages.filter { !it.deleted && it.seq > m.clearedBeforeSeq && it.id !in m.hiddenMessageIds }
    }

    fun unreadCount(room: RoomState, viewer: String): Int {
        val m = room.members[viewer] ?: return 0
        return visible(room, viewer).count { it.seq > m.lastReadSeq && it.senderId != viewer }
    }

    fun room(room: RoomState, viewer: String): JsonObject {
        val me = room.members[viewer]
        val other = room.members.keys.firstOrNull { it != viewer }?.let { store.users[it] }
        val name = when (room.type) {
            "private" -> other?.label() ?: "Deleted account"
            "saved" -> room.name.ifBlank { "Saved Messages" }
            else -> room.name
        }
        return JsonKit.obj(
            "id" to room.id,
            "type" to room.type,
            "name" to name,
            "avatar_url" to if (room.type == "private") other?.avatarUrl else room.avatarUrl,
            "description" to room.description,
            "members" to room.members.values.map { member(room, it, viewer) },
            "last_message" to visible(room, viewer).lastOrNull()?.let { message(it, viewer) },
            "unread_count" to unreadCount(room, viewer),
            "created_at" to room.createdAt,
            "my_accept_state" to (me?.acceptState ?: "accepted"),
            "my_hidden_at" to me?.hiddenAt,
            "my_last_read_message_id" to me?.lastReadMessageId,
            "pinned_order" to me?.pinnedOrder,
            "allowed_reactions" to room.allowedReactions,
            "auto_delete_ttl" to room.autoDeleteTtl,
            "wallpaper_preset_id" to me?.wallpaperPreset,
            "wallpaper_color" to me?.wallpaperColor,
            "wallpaper_image_url" to me?.wallpaperImage,
            "active_call" to (store.groupCalls[room.id] != null),
        )
    }

    fun members(room: RoomState, viewer: String): JsonObject = JsonKit.obj(
        "members" to room.members.values.map { member(room, it, viewer) },
        "room_type" to room.type,
        "avatar_url" to room.avatarUrl,
        "description" to room.description,
        "member_limit" to if (room.type == "group") GROUP_MEMBER_LIMIT else 2,
    )

    fun reaction(r: ReactionRecord, msg: StoredMessage): JsonObject = JsonKit.obj(
        "id" to r.id,
        "message_id" to msg.id,
        "user_id" to r.userId,
        "user_name" to store.users[r.userId]?.label(),
        "emoji" to r.emoji,
        "created_at" to r.createdAt,
    )

    fun poll(msg: StoredMessage, viewer: String): JsonObject? {
        val p = msg.poll ?: return null
        return JsonKit.obj(
            "id" to p.id,
            "message_id" to msg.id,
            "room_id" to msg.roomId,
            "question" to p.question,
            "allows_multiple" to p.allowsMultiple,
            "is_closed" to p.closed,
            "options" to p.options.map { (id, text) -> JsonKit.obj("id" to id, "text" to text, "voter_count" to p.count(id)) },
            "total_voter_count" to p.votes.count { it.value.isNotEmpty() },
            "my_voted_option_ids" to p.votes[viewer].orEmpty().toList(),
        )
    }

    fun checklistItem(i: ChecklistItemState): JsonObject = JsonKit.obj(
        "id" to i.id,
        "text" to i.text,
        "checked" to i.checked,
        "checked_by_id" to i.checkedById,
        "checked_by_name" to i.checkedByName,
        "checked_at" to i.checkedAt,
    )

    fun checklist(msg: StoredMessage): JsonObject? {
        val c = msg.checklist ?: return null
        return JsonKit.obj(
            "id" to c.id,
            "message_id" to msg.id,
            "room_id" to msg.roomId,
            "title" to c.title,
            "items" to c.items.map { checklistItem(it) },
        )
    }

    fun replyInfo(id: String?): JsonObject? {
        val r = id?.let { store.messages[it] } ?: return null
        return JsonKit.obj(
            "message_id" to r.id,
            "sender_id" to r.senderId,
            "sender_name" to r.senderName,
            "content" to if (r.deleted) "" else r.content,
        )
    }

    fun message(m: StoredMessage, viewer: String): JsonObject = JsonKit.obj(
        "id" to m.id,
        "room_id" to m.roomId,
        "sender_id" to m.senderId,
        "sender_name" to m.senderName,
        "content" to m.content,
        "media_url" to if (m.blobId != null) "/chat/messages/${m.id}/media" else m.externalMediaUrl,
        "media_type" to m.mediaType,
        "media_file_name" to m.mediaFileName,
        "media_mime_type" to m.mediaMimeType,
        "media_file_size" to m.mediaFileSize,
        "media_width" to m.mediaWidth,
        "media_height" to m.mediaHeight,
        "media_blur_hash" to m.mediaBlurHash,
        "media_thumb_url" to if (hasThumb(m)) "/chat/messages/${m.id}/media-thumb" else null,
        "is_round" to m.isRound,
        "status" to m.status,
        "created_at" to m.createdAt,
        "seq" to m.seq,
        "client_id" to m.clientId,
        "reply_markup" to m.replyMarkup,
        "is_bot" to m.isBot,
        "entities" to m.entities,
        "is_deleted" to m.deleted,
        "edit_date" to m.editDate,
        "reply_to" to replyInfo(m.replyToId),
        "reply_count" to 0,
        "forward_from_user_id" to m.forwardFromUserId,
        "forward_from_user_name" to m.forwardFromUserName,
        "forward_date" to m.forwardDate,
        "reactions" to m.reactions.map { reaction(it, m) },
        "reaction_viewed_by_me" to (viewer in m.reactionViewers || m.senderId != viewer),
        "media_group_id" to m.mediaGroupId,
        "voice_duration_ms" to m.voiceDurationMs,
        "voice_waveform" to m.voiceWaveform,
        "poll" to poll(m, viewer),
        "checklist" to checklist(m),
        "geo" to m.geoLatitude?.let { JsonKit.obj("latitude" to it, "longitude" to m.geoLongitude, "title" to m.geoTitle) },
        "call" to m.call,
    )

    private fun hasThumb(m: StoredMessage): Boolean =
        m.thumbBlobId != null || (m.blobId != null && (m.mediaType == "image" || m.mediaType == "geo"))

    fun pinned(m: StoredMessage): JsonObject = JsonKit.obj(
        "message_id" to m.id,
        "room_id" to m.roomId,
        "pinned_by" to m.pinnedBy,
        "pinned_by_name" to m.pinnedBy?.let { store.users[it]?.label() },
        "pinned_at" to m.pinnedAt,
        "preview" to m.content.take(120),
        "media_type" to m.mediaType,
    )

    fun scheduled(s: ScheduledMessageState): JsonObject {
        val blob = s.blobId?.let { store.blobs[it] }
        return JsonKit.obj(
            "id" to s.id,
            "room_id" to s.roomId,
            "sender_id" to s.senderId,
            "sender_name" to store.users[s.senderId]?.label(),
            "client_id" to s.clientId,
            "content" to s.content,
            "reply_to_message_id" to s.replyToId,
            "reply_to" to replyInfo(s.replyToId),
            "media_url" to blob?.let { "/media/${it.id}" },
            "media_type" to s.mediaType,
            "media_file_name" to blob?.fileName,
            "media_mime_type" to blob?.mime,
            "media_file_size" to (blob?.bytes?.size ?: 0),
            "entities" to s.entities,
            "scheduled_at" to s.scheduledAt,
            "status" to s.status,
            "created_at" to s.createdAt,
            "updated_at" to s.updatedAt,
        )
    }

    fun folder(f: ChatFolderState): JsonObject = JsonKit.obj(
        "id" to f.id,
        "user_id" to f.userId,
        "name" to f.name,
        "emoji" to f.emoji,
        "order_index" to f.orderIndex,
        "include_chat_ids" to f.includeChatIds,
        "include_types" to f.includeTypes,
        "created_at" to f.createdAt,
        "updated_at" to f.updatedAt,
    )

    fun folders(userId: String): JsonObject = JsonKit.obj(
        "folders" to store.folders.values.filter { it.userId == userId }.sortedBy { it.orderIndex }.map { folder(it) },
    )

    fun contact(c: ContactEntry): JsonObject {
        val u = store.users[c.userId]
        return JsonKit.obj(
            "contact_id" to c.id,
            "user_id" to c.userId,
            "display_name" to u?.label().orEmpty(),
            "username" to u?.username.orEmpty(),
            "role" to u?.role.orEmpty(),
            "state" to "active",
            "source_request_id" to c.sourceRequestId,
            "created_at" to c.createdAt,
            "updated_at" to c.updatedAt,
        )
    }

    /** A request as [viewer] sees it; a guardian sees it from the child's side. */
    fun request(r: ContactRequestState, viewer: String): JsonObject {
        val side = when (viewer) {
            r.initiatorId, r.targetId -> viewer
            else -> listOf(r.initiatorId, r.targetId).firstOrNull { viewer in store.guardiansOf(it) } ?: r.targetId
        }
        val counterpartyId = if (side == r.initiatorId) r.targetId else r.initiatorId
        val counterparty = store.users[counterpartyId]
        return JsonKit.obj(
            "request_id" to r.id,
            "initiator_id" to r.initiatorId,
            "target_user_id" to r.targetId,
            "user_id" to counterpartyId,
            "display_name" to counterparty?.label().orEmpty(),
            "username" to counterparty?.username.orEmpty(),
            "role" to counterparty?.role.orEmpty(),
            "direction" to if (side == r.initiatorId) "outgoing" else "incoming",
            "request_message" to r.message,
            "state" to r.state,
            "requires_guardian_approval" to r.requiresGuardian,
            "approved_by_guardian_id" to r.approvedByGuardianId,
            "responded_by_user_id" to r.respondedByUserId,
            "responded_at" to r.respondedAt,
            "expires_at" to r.expiresAt,
            "created_at" to r.createdAt,
            "updated_at" to r.updatedAt,
            "initiator" to preview(store.users[r.initiatorId]),
            "target" to preview(store.users[r.targetId]),
            "counterparty" to preview(counterparty),
        )
    }

    fun premium(u: UserAccount): JsonObject {
        val active = u.isPremium(store.now())
        return JsonKit.obj("is_premium" to active, "until" to if (active) u.premiumUntil else null, "tier" to if (active) u.premiumTier else null)
    }

    fun wallpaper(preset: String?, color: String?, image: String?): JsonObject =
        JsonKit.obj("preset_id" to preset.orEmpty(), "color" to color.orEmpty(), "image_url" to image.orEmpty())

    fun callRecord(c: CallSession): JsonObject = JsonKit.obj(
        "id" to c.id,
        "caller_id" to c.callerId,
        "callee_id" to c.calleeId,
        "room_id" to c.roomId,
        "call_type" to c.callType,
        "state" to c.state,
        "started_at" to c.startedAt,
        "ended_at" to c.endedAt,
        "duration" to durationSeconds(c),
        "created_at" to c.createdAt,
    )

    fun durationSeconds(c: CallSession): Int {
        val start = c.startedAt ?: return 0
        val end = c.endedAt ?: Instant.now()
        return ((end.toEpochMilli() - start.toEpochMilli()) / 1000).toInt()
    }

    companion object {
        const val GROUP_MEMBER_LIMIT = 200
    }
}
