/*
 * Declares the chat server's HTTP endpoints as Retrofit suspend functions covering rooms,
 * messages, attachments, members, pins, scheduled messages, GIFs, translation, polls and
 * checklists. Each function returns a Retrofit Response, so a 4xx or 5xx status does not throw;
 * the caller reads isSuccessful, code() and body(), and body() is null on error. Paths are
 * relative and resolve against the Retrofit base URL. JSON endpoints send a @Body through the
 * configured converter, while multipart endpoints need every field wrapped as a RequestBody or
 * MultipartBody.Part in advance.
 */
package ru.selnenor.chat.core.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import ru.selnenor.chat.core.model.AddMemberRequest
import ru.selnenor.chat.core.model.AddReactionRequest
import ru.selnenor.chat.core.model.CallbackQueryRequest
import ru.selnenor.chat.core.model.CallbackQueryResponse
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Checklist
import ru.selnenor.chat.core.model.CreateChecklistRequest
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.CreatePollRequest
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.DeleteMessagesRequest
import ru.selnenor.chat.core.model.DeleteMessagesResponse
import ru.selnenor.chat.core.model.EditMessageRequest
import ru.selnenor.chat.core.model.ForwardMessagesRequest
import ru.selnenor.chat.core.model.ForwardMessagesResponse
import ru.selnenor.chat.core.model.GetMembersResponse
import ru.selnenor.chat.core.model.GetMessagesResponse
import ru.selnenor.chat.core.model.GetPinnedMessagesResponse
import ru.selnenor.chat.core.model.GetRoomsResponse
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.ListScheduledResponse
import ru.selnenor.chat.core.model.MarkReactionViewsRequest
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.MessageReaction
import ru.selnenor.chat.core.model.MuteRoomRequest
import ru.selnenor.chat.core.model.PeerProfile
import ru.selnenor.chat.core.model.PinRoomResponse
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.core.model.Poll
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.model.PublicUserSearchResponse
import ru.selnenor.chat.core.model.RoomMediaResponse
import ru.selnenor.chat.core.model.ScheduleMessageRequest
import ru.selnenor.chat.core.model.ScheduledMessageDto
import ru.selnenor.chat.core.model.SearchMessagesResponse
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.core.model.SetMemberRoleRequest
import ru.selnenor.chat.core.model.ToggleChecklistItemRequest
import ru.selnenor.chat.core.model.TranscribeVoiceResponse
import ru.selnenor.chat.core.model.TranslateBatchRequest
import ru.selnenor.chat.core.model.TranslateBatchResponse
import ru.selnenor.chat.core.model.TranslateMessageResponse
import ru.selnenor.chat.core.model.UpdateAllowedReactionsRequest
import ru.selnenor.chat.core.model.UpdateAutoDeleteRequest
import ru.selnenor.chat.core.model.UpdateNotificationLevelRequest
import ru.selnenor.chat.core.model.UpdateRoomRequest
import ru.selnenor.chat.core.model.UpdateScheduledMessageRequest
import ru.selnenor.chat.core.model.UploadProgressEvent
import ru.selnenor.chat.core.model.VotePollRequest

/**
 * Retrofit-сервис мессенджера.
 */
interface ChatApi {

    /**
     * Takes no paging parameters, so the whole room list comes back in one GetRoomsResponse.
     */
    @GET("chat/rooms")
    suspend fun getRooms(): Response<GetRoomsResponse>

    /**
     * A POST whose reply is a single ChatRoom, so the caller gets the room directly from this call
     * rather than from a later getRooms.
     */
    @POST("chat/rooms/private")
    suspend fun getOrCreatePrivateRoom(@Body request: CreatePrivateRoomRequest): Response<ChatRoom>

    /**
     * The same ChatRoom reply shape as the private-room call, but built from
     * CreateGroupRoomRequest.
     */
    @POST("chat/rooms/group")
    suspend fun createGroupRoom(@Body request: CreateGroupRoomRequest): Response<ChatRoom>

    @GET("chat/rooms/{roomId}/messages")
    suspend fun getMessages(
        @Path("roomId") roomId: String,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): Response<GetMessagesResponse>

    /**
     * The reply is the Message as the server created it, which is not necessarily identical to the
     * SendMessageRequest that was sent.
     */
    @POST("chat/rooms/{roomId}/messages")
    suspend fun sendMessage(
        @Path("roomId") roomId: String,
        @Body request: SendMessageRequest,
    ): Response<Message>

    /**
     * Returns every member in one GetMembersResponse, with no paging parameters.
     */
    @GET("chat/rooms/{roomId}/members")
    suspend fun getRoomMembers(@Path("roomId") roomId: String): Response<GetMembersResponse>

    /**
     * A Unit body means any reply content is discarded, so success is judged from the status code
     * alone.
     */
    @POST("chat/rooms/{roomId}/read")
    suspend fun markChatAsRead(@Path("roomId") roomId: String): Response<Unit>

    /**
     * Adds a reaction through a JSON body and returns the created MessageReaction, while removal
     * below identifies the emoji through the path instead.
     */
    @POST("chat/rooms/{roomId}/messages/{messageId}/reactions")
    suspend fun addReaction(
        @Path("roomId") roomId: String,
        @Path("messageId") messageId: String,
        @Body request: AddReactionRequest,
    ): Response<MessageReaction>

    @DELETE("chat/rooms/{roomId}/messages/{messageId}/reactions/{emoji}")
    suspend fun removeReaction(
        @Path("roomId") roomId: String,
        @Path("messageId") messageId: String,
        @Path("emoji") emoji: String,
    ): Response<Map<String, String>>

    // ── Расширенные функции ──────────────────────────────────────────────────
    @PATCH("chat/rooms/{roomId}/messages/{messageId}")
    suspend fun editMessage(
        @Path("roomId") roomId: String,
        @Path("messageId") messageId: String,
        @Body request: EditMessageRequest,
    ): Response<Message>

    @POST("chat/rooms/{roomId}/messages/delete")
    suspend fun deleteMessages(
        @Path("roomId") roomId: String,
        @Body request: DeleteMessagesRequest,
    ): Response<DeleteMessagesResponse>

    @Multipart
    @POST("chat/rooms/{roomId}/attachments")
    suspend fun sendAttachment(
        @Path("roomId") roomId: String,
        @Part("content") content: RequestBody,
        @Part("client_id") clientId: RequestBody? = null,
        @Part("voice_duration_ms") voiceDurationMs: RequestBody? = null,
        @Part("voice_waveform") voiceWaveform: RequestBody? = null,
        @Part("silent") silent: RequestBody? = null,
        @Part("is_round") isRound: RequestBody? = null,
        @Part("blur_hash") blurHash: RequestBody? = null,
        @Part("file_size") fileSize: RequestBody? = null,
        @Part("media_width") mediaWidth: RequestBody? = null,
        @Part("media_height") mediaHeight: RequestBody? = null,
        @Part file: MultipartBody.Part,
    ): Response<Message>

    /**
     * Unlike sendAttachment, every part here is non-null with no default, so each call must supply
     * the file, both coordinates, the place title and client_id.
     */
    @Multipart
    @POST("chat/rooms/{roomId}/location")
    suspend fun sendLocation(
        @Path("roomId") roomId: String,
        @Part file: MultipartBody.Part,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("place_title") placeTitle: RequestBody,
        @Part("client_id") clientId: RequestBody,
    ): Response<Message>

    /** Потоковая загрузка медиа сообщения. */
    @Streaming
    @GET("chat/messages/{messageId}/media")
    suspend fun downloadMessageMedia(
        @Path("messageId") messageId: String,
    ): Response<ResponseBody>

    /**
     * Takes no body, and the outcome comes back as a flat string map.
     */
    @POST("chat/rooms/{roomId}/decline")
    suspend fun declineRoom(@Path("roomId") roomId: String): Response<Map<String, String>>

    /**
     * The counterpart of declineRoom, with the same call shape and the same map reply.
     */
    @POST("chat/rooms/{roomId}/accept")
    suspend fun acceptRoom(@Path("roomId") roomId: String): Response<Map<String, String>>

    /**
     * The messages to forward travel in the JSON body. The roomId in the path and the
     * ForwardMessagesResponse are the only other inputs and outputs.
     */
    @POST("chat/rooms/{roomId}/messages/forward")
    suspend fun forwardMessages(
        @Path("roomId") roomId: String,
        @Body request: ForwardMessagesRequest,
    ): Response<ForwardMessagesResponse>

    // ── Группы/каналы ────────────────────────────────────────────────────────
    @PATCH("chat/rooms/{roomId}")
    suspend fun updateRoom(
        @Path("roomId") roomId: String,
        @Body request: UpdateRoomRequest,
    ): Response<Map<String, String>>

    /**
     * The member to add is given in the body, while removeMember below takes the user id from the
     * path.
     */
    @POST("chat/rooms/{roomId}/members")
    suspend fun addMember(
        @Path("roomId") roomId: String,
        @Body request: AddMemberRequest,
    ): Response<Map<String, String>>

    /**
     * Two path segments, roomId and userId, identify the membership to remove, and no body is
     * sent.
     */
    @DELETE("chat/rooms/{roomId}/members/{userId}")
    suspend fun removeMember(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
    ): Response<Map<String, String>>

    /**
     * A PUT on the member's role resource, with the new role in SetMemberRoleRequest. The body is
     * discarded, so success shows only in the status.
     */
    @PUT("chat/rooms/{roomId}/members/{userId}/role")
    suspend fun setMemberRole(
        @Path("roomId") roomId: String,
        @Path("userId") userId: String,
        @Body request: SetMemberRoleRequest,
    ): Response<Unit>

    /**
     * Both flags are required and have no defaults, so every call states them explicitly. Booleans
     * serialize as text, e.g. hard = false, wipeMine = true gives ?hard=false&wipe_mine=true.
     */
    @DELETE("chat/rooms/{roomId}")
    suspend fun deleteRoom(
        @Path("roomId") roomId: String,
        @Query("hard") hard: Boolean,
        @Query("wipe_mine") wipeMine: Boolean,
    ): Response<Map<String, String>>

    /**
     * The mute settings travel in MuteRoomRequest, and the reply is a string map.
     */
    @POST("chat/rooms/{roomId}/mute")
    suspend fun muteRoom(
        @Path("roomId") roomId: String,
        @Body request: MuteRoomRequest,
    ): Response<Map<String, String>>

    @GET("chat/rooms/{roomId}/messages/search")
    suspend fun searchMessages(
        @Path("roomId") roomId: String,
        @Query("q") query: String,
        @Query("limit") limit: Int = 200,
    ): Response<SearchMessagesResponse>

    /**
     * When callers omit limit, it is sent as 50. Each entry is a pinned message for the room in
     * the path.
     */
    @GET("chat/rooms/{roomId}/pinned-messages")
    suspend fun getPinnedMessages(
        @Path("roomId") roomId: String,
        @Query("limit") limit: Int = 50,
    ): Response<GetPinnedMessagesResponse>

    /**
     * Pinning is keyed by message id alone, with no room in the path, so the server must resolve
     * the room from the message.
     */
    @POST("chat/messages/{messageId}/pin")
    suspend fun pinMessage(
        @Path("messageId") messageId: String,
    ): Response<PinnedMessage>

    /**
     * The same path as pinMessage but with DELETE, and the body is discarded.
     */
    @DELETE("chat/messages/{messageId}/pin")
    suspend fun unpinMessage(
        @Path("messageId") messageId: String,
    ): Response<Unit>

    // ── Медиа чата ───────────────────────────────────────────────────────────
    @GET("chat/rooms/{roomId}/media")
    suspend fun getRoomMedia(
        @Path("roomId") roomId: String,
        @Query("category") category: String,
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 60,
    ): Response<RoomMediaResponse>

    /**
     * A single unnamed file part, so the MultipartBody.Part supplies the form field name itself.
     * The reply is a string map.
     */
    @Multipart
    @POST("chat/rooms/{roomId}/avatar")
    suspend fun uploadRoomAvatar(
        @Path("roomId") roomId: String,
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * Removes the avatar with no body in either direction, so the result is known only from the
     * status.
     */
    @DELETE("chat/rooms/{roomId}/avatar")
    suspend fun deleteRoomAvatar(@Path("roomId") roomId: String): Response<Unit>

    // ── Профиль и @username ──────────────────────────────────────────────────
    @GET("users/by-username/{username}")
    suspend fun getUserByUsername(
        @Path("username") username: String,
    ): Response<PublicUser>

    /** Поиск пользователей по запросу. */
    @GET("users/search")
    suspend fun searchUsers(
        @Query("query") query: String,
        @Query("limit") limit: Int = 20,
    ): Response<PublicUserSearchResponse>

    @GET("users/{userId}/profile")
    suspend fun getPeerProfile(
        @Path("userId") userId: String,
    ): Response<PeerProfile>

    /** Массовая отметка просмотра реакций. */
    @POST("chat/rooms/{roomId}/messages/reaction-views")
    suspend fun markReactionViews(
        @Path("roomId") roomId: String,
        @Body request: MarkReactionViewsRequest,
    ): Response<Unit>

    /**
     * A PUT that replaces the room's auto-delete setting with the contents of
     * UpdateAutoDeleteRequest.
     */
    @PUT("chat/rooms/{roomId}/auto-delete")
    suspend fun setRoomAutoDelete(
        @Path("roomId") roomId: String,
        @Body request: UpdateAutoDeleteRequest,
    ): Response<Unit>

    /**
     * for_me is required, so every call sends ?for_me=true or ?for_me=false. wipeRoomHistory below
     * offers no such choice.
     */
    @POST("chat/rooms/{roomId}/clear")
    suspend fun clearRoom(
        @Path("roomId") roomId: String,
        @Query("for_me") forMe: Boolean,
    ): Response<Map<String, String>>

    /**
     * A separate endpoint from clearRoom that takes only the room id, with no scope flag and no
     * body.
     */
    @POST("chat/rooms/{roomId}/wipe-history")
    suspend fun wipeRoomHistory(
        @Path("roomId") roomId: String,
    ): Response<Map<String, String>>

    // ── Уведомления по чату ──────────────────────────────────────────────────
    @POST("chat/rooms/{roomId}/notification-level")
    suspend fun updateNotificationLevel(
        @Path("roomId") roomId: String,
        @Body request: UpdateNotificationLevelRequest,
    ): Response<Map<String, String>>

    // ── Голосования ──────────────────────────────────────────────────────────
    @POST("chat/rooms/{roomId}/polls")
    suspend fun createPoll(
        @Path("roomId") roomId: String,
        @Body request: CreatePollRequest,
    ): Response<Message>

    /**
     * Keyed by poll id rather than room or message, and it returns the updated Poll rather than a
     * Message.
     */
    @POST("chat/polls/{pollId}/vote")
    suspend fun votePoll(
        @Path("pollId") pollId: String,
        @Body request: VotePollRequest,
    ): Response<Poll>

    // ── Ответы на сообщения inline-бота ──────────────────────────────────────
    @POST("chat/callback-query")
    suspend fun sendCallbackQuery(
        @Body request: CallbackQueryRequest,
    ): Response<CallbackQueryResponse>

    /** Отправка альбома из нескольких медиа одним запросом. */
    @Multipart
    @POST("chat/rooms/{roomId}/attachments/batch")
    suspend fun sendAttachmentGroup(
        @Path("roomId") roomId: String,
        @Part files: List<MultipartBody.Part>,
        @Part("content") content: RequestBody? = null,
        @Part("reply_to_id") replyToId: RequestBody? = null,
    ): Response<List<Message>>

    // ── Отложенные сообщения ─────────────────────────────────────────────────
    @POST("chat/rooms/{roomId}/schedule")
    suspend fun scheduleMessage(
        @Path("roomId") roomId: String,
        @Body request: ScheduleMessageRequest,
    ): Response<ScheduledMessageDto>

    /** Отложенное вложение: multipart + `scheduled_at`. */
    @Multipart
    @POST("chat/rooms/{roomId}/schedule/attachment")
    suspend fun scheduleAttachment(
        @Path("roomId") roomId: String,
        @Part("scheduled_at") scheduledAt: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("content") content: RequestBody? = null,
        @Part("client_id") clientId: RequestBody? = null,
        @Part("reply_to_id") replyToId: RequestBody? = null,
    ): Response<ScheduledMessageDto>

    /**
     * Lists scheduled messages for one room, in the same ListScheduledResponse shape as
     * listAllScheduled.
     */
    @GET("chat/rooms/{roomId}/scheduled")
    suspend fun listScheduledByRoom(
        @Path("roomId") roomId: String,
    ): Response<ListScheduledResponse>

    /**
     * Lists scheduled messages across all rooms, with no room filter and no paging parameters.
     */
    @GET("chat/scheduled")
    suspend fun listAllScheduled(): Response<ListScheduledResponse>

    /**
     * The id is that of a scheduled message, not a regular message. PATCH sends only the fields
     * set in UpdateScheduledMessageRequest.
     */
    @PATCH("chat/scheduled/{id}")
    suspend fun updateScheduledMessage(
        @Path("id") id: String,
        @Body request: UpdateScheduledMessageRequest,
    ): Response<ScheduledMessageDto>

    @DELETE("chat/scheduled/{id}")
    suspend fun cancelScheduledMessage(
        @Path("id") id: String,
    ): Response<ResponseBody>

    /**
     * Returns a ScheduledMessageDto rather than a Message, so the caller gets back the scheduled
     * entry's state after the send is triggered.
     */
    @POST("chat/scheduled/{id}/send-now")
    suspend fun sendScheduledNow(
        @Path("id") id: String,
    ): Response<ScheduledMessageDto>

    // ── GIF ──────────────────────────────────────────────────────────────────
    /** GIF-тренды. */
    @GET("gif/trending")
    suspend fun gifTrending(
        @Query("pos") pos: Int = 1,
        @Query("limit") limit: Int = 24,
    ): Response<GifPage>

    /** Поиск GIF по запросу, постранично. */
    @GET("gif/search")
    suspend fun gifSearch(
        @Query("q") query: String,
        @Query("pos") pos: Int = 1,
        @Query("limit") limit: Int = 24,
    ): Response<GifPage>

    // ── Закреплённые комнаты ─────────────────────────────────────────────────
    @POST("chat/rooms/{roomId}/pin")
    suspend fun pinRoom(
        @Path("roomId") roomId: String,
    ): Response<PinRoomResponse>

    /**
     * The reverse of pinRoom on the same path, with the body discarded.
     */
    @DELETE("chat/rooms/{roomId}/pin")
    suspend fun unpinRoom(
        @Path("roomId") roomId: String,
    ): Response<Unit>

    // ── Голосовые сообщения (STT) ────────────────────────────────────────────
    @POST("chat/messages/{messageId}/transcribe")
    suspend fun transcribeVoice(
        @Path("messageId") messageId: String,
    ): Response<TranscribeVoiceResponse>

    // ── Перевод сообщений ────────────────────────────────────────────────────
    @POST("chat/messages/{messageId}/translate")
    suspend fun translateMessage(
        @Path("messageId") messageId: String,
        @Query("lang") targetLang: String,
    ): Response<TranslateMessageResponse>

    /** Пакетный перевод сообщений. */
    @POST("chat/messages/translate-batch")
    suspend fun translateBatch(
        @Body request: TranslateBatchRequest,
    ): Response<TranslateBatchResponse>

    // ── Чек-листы ────────────────────────────────────────────────────────────
    @POST("chat/rooms/{roomId}/checklists")
    suspend fun createChecklist(
        @Path("roomId") roomId: String,
        @Body request: CreateChecklistRequest,
    ): Response<Message>

    /**
     * Keyed by checklist id, and the reply is the whole updated Checklist rather than only the
     * toggled item.
     */
    @POST("chat/checklists/{checklistId}/toggle")
    suspend fun toggleChecklistItem(
        @Path("checklistId") checklistId: String,
        @Body request: ToggleChecklistItemRequest,
    ): Response<Checklist>

    /**
     * A PUT that replaces the room's allowed reaction set with the list in
     * UpdateAllowedReactionsRequest.
     */
    @PUT("chat/rooms/{roomId}/allowed-reactions")
    suspend fun updateRoomAllowedReactions(
        @Path("roomId") roomId: String,
        @Body request: UpdateAllowedReactionsRequest,
    ): Response<Unit>

    /**
     * DELETE on the same path as the update call, with no body, to clear the room's
     * allowed-reaction setting.
     */
    @DELETE("chat/rooms/{roomId}/allowed-reactions")
    suspend fun resetRoomAllowedReactions(
        @Path("roomId") roomId: String,
    ): Response<Unit>

    // ── Прогресс загрузки вложения ───────────────────────────────────────────
    @POST("chat/rooms/{roomId}/upload-progress")
    suspend fun postUploadProgress(
        @Path("roomId") roomId: String,
        @Body event: UploadProgressEvent,
    ): Response<Unit>
}
