package ru.selnenor.chat.core.repository

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.WebSocket
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.api.ChatHttpException
import ru.selnenor.chat.core.api.asProgressRequestBody
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatDraftDao
import ru.selnenor.chat.core.database.dao.MessageDao
import ru.selnenor.chat.core.database.entity.ChatDraftEntity
import ru.selnenor.chat.core.database.entity.MessageEntity as MessageRow
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.AddMemberRequest
import ru.selnenor.chat.core.model.AddReactionRequest
import ru.selnenor.chat.core.model.AddReactionResult
import ru.selnenor.chat.core.model.CallbackQueryRequest
import ru.selnenor.chat.core.model.CallbackQueryResponse
import ru.selnenor.chat.core.model.ChatMember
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
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.MarkReactionViewsRequest
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.MessageEntity as TextEntity
import ru.selnenor.chat.core.model.MuteRoomRequest
import ru.selnenor.chat.core.model.PeerProfile
import ru.selnenor.chat.core.model.PinRoomResult
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.core.model.Poll
import ru.selnenor.chat.core.model.RoomMediaResponse
import ru.selnenor.chat.core.model.SearchMessagesResponse
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.core.model.SetMemberRoleRequest
import ru.selnenor.chat.core.model.ToggleChecklistItemRequest
import ru.selnenor.chat.core.model.TranscribeVoiceResponse
import ru.selnenor.chat.core.model.TranslateBatchRequest
import ru.selnenor.chat.core.model.TranslateBatchResult
import ru.selnenor.chat.core.model.TranslateMessageResponse
import ru.selnenor.chat.core.model.UpdateAllowedReactionsRequest
import ru.selnenor.chat.core.model.UpdateAutoDeleteRequest
import ru.selnenor.chat.core.model.UpdateNotificationLevelRequest
import ru.selnenor.chat.core.model.UpdateRoomRequest
import ru.selnenor.chat.core.model.VotePollRequest
import ru.selnenor.chat.core.model.VotePollResult
import ru.selnenor.chat.core.viewmodel.EmptyGeminiResponseException
import ru.selnenor.chat.core.viewmodel.PremiumRequiredException

/**
 * The chat core's repository: every REST call of a conversation goes through [api], and what the
 * server answers is written into the Room cache (messages through [writer], rooms, read marks,
 * mutes and pins through the DAOs, drafts through [chatDraftDao]), so the screens read rooms and
 * messages as flows from Room.
 *
 * Failures come back the way each caller reads them: most calls return a [Result] whose failure
 * is a [ChatHttpException] (status + the server's error code as message) or the network's
 * [java.io.IOException]; premium-gated calls return their sealed results; [translate],
 * [transcribe], [updateRoomSettings] and [loadMoreMessages] throw, for callers that wrap them in
 * runCatching or try.
 *
 * Live events reach the repository through the `onWs*` handlers and the per-chat socket opened by
 * [openChatWebSocket]; [socketClient] and [baseUrlProvider] are needed for that socket only.
 */
class ChatRepository(
    internal val api: ChatApi,
    internal val writer: MessageWriter,
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val logger: ChatCoreLogger,
    private val chatDraftDao: ChatDraftDao,
    private val gson: Gson = Gson(),
    private val socketClient: OkHttpClient? = null,
    private val baseUrlProvider: (() -> String)? = null,
) {

    /** Runs the fire-and-forget work: upload-progress posts and frames from per-chat sockets. */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _hasMore = MutableStateFlow(true)

    /** Whether the last history page fetched by [getMessages] or [loadMoreMessages] had older messages. */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _remoteReadState = MutableSharedFlow<RemoteReadState>(extraBufferCapacity = EVENT_BUFFER)

    /** The peer's read position, one value per live `read` event ([onWsRead]). */
    val remoteReadState: SharedFlow<RemoteReadState> = _remoteReadState.asSharedFlow()

    private val _readReceiptVisibility = MutableSharedFlow<ReadReceiptVisibilityEvent>(extraBufferCapacity = EVENT_BUFFER)

    /** Read-receipt visibility changes of rooms, from [onWsReadReceiptVisibility]. */
    val readReceiptVisibilityEvents: SharedFlow<ReadReceiptVisibilityEvent> = _readReceiptVisibility.asSharedFlow()

    private val _socketFrames = MutableSharedFlow<ChatSocketFrame>(extraBufferCapacity = SOCKET_BUFFER)

    /**
     * Every frame received on a per-chat socket, in arrival order. A collector that falls more
     * than [SOCKET_BUFFER] frames behind loses the oldest ones.
     */
    val socketFrames: SharedFlow<ChatSocketFrame> = _socketFrames.asSharedFlow()

    private val discoveredChats = MutableStateFlow<List<DiscoveredChat>>(emptyList())

    // ===== Rooms =====

    /** Fetches the room list and caches it; [observeRooms] then emits it. */
    suspend fun getRooms(): Result<List<ChatRoom>> =
        restBody(logger, "get_rooms") { api.getRooms() }.map { response ->
            @Suppress("USELESS_ELVIS")
            val rooms = response.rooms ?: emptyList()
            cacheQuietly("get_rooms") { writer.upsertChats(rooms.map { it.toEntity() }) }
            logger.i(TAG, "event=chat_rooms_fetched count=${rooms.size}")
            rooms
        }

    /** Opens the private room with [userId], creating it on the server when there is none. */
    suspend fun getOrCreatePrivateRoom(userId: String): Result<ChatRoom> =
        restBody(logger, "get_or_create_private_room") {
            api.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = userId))
        }.map { room ->
            cacheQuietly("get_or_create_private_room") { writer.upsertChat(room.toEntity()) }
            room
        }

    /** Creates a group named [name] with [memberIds] and caches it. */
    suspend fun createGroupRoom(name: String, memberIds: List<String>): Result<ChatRoom> =
        restBody(logger, "create_group_room") {
            api.createGroupRoom(CreateGroupRoomRequest(name = name, memberIds = memberIds))
        }.map { room ->
            cacheQuietly("create_group_room") { writer.upsertChat(room.toEntity()) }
            logger.i(TAG, "event=chat_group_created room_id=${room.id.take(8)} members=${memberIds.size}")
            room
        }

    /** The cached rooms, pinned first, then by last activity; re-emits on every change. */
    fun observeRooms(): Flow<List<ChatRoom>> = RoomsFlow(chatDao.observeAll())

    /** The cached rooms as they are now, in the order of [observeRooms]. */
    suspend fun snapshotRooms(): List<ChatRoom> = chatDao.observeAll().first().map { it.toUiModel() }

    /** The cached room [roomId], or null when it is not cached. */
    suspend fun getCachedRoom(roomId: String): ChatRoom? = chatDao.getById(roomId)?.toUiModel()

    /**
     * The cached private room whose two members are [userId] and someone else, without a network
     * call; null when none is cached.
     */
    suspend fun findLocalPrivateRoomWith(userId: String): ChatRoom? =
        snapshotRooms().firstOrNull { room ->
            val memberIds = room.members.orEmpty().map { it.userId }
            room.type == "private" && memberIds.size == 2 && userId in memberIds && memberIds.any { it != userId }
        }

    /** Drops room [roomId] from the cache: its messages, its row and its draft. */
    suspend fun removeLocalRoom(roomId: String) {
        writer.deleteByChat(roomId)
        chatDao.delete(roomId)
        chatDraftDao.delete(roomId)
        logger.i(TAG, "event=chat_room_removed_local room_id=${roomId.take(8)}")
    }

    /**
     * Repairs cached rooms whose last-message time lies more than a day in the future or before
     * the epoch: the preview is rebuilt from the newest cached message, or cleared when there is
     * none. Returns how many rooms were repaired.
     */
    suspend fun repairCorruptedLastMessageTs(): Int {
        val limit = System.currentTimeMillis() + CORRUPT_TS_SLACK_MS
        var repaired = 0
        for (chat in chatDao.observeAll().first()) {
            if (chat.lastMessageTs in 0..limit) continue
            val newest = messageDao.findNewestNonDeleted(chat.id)
            if (newest == null) {
                chatDao.clearLastMessage(chat.id)
            } else {
                val row = newest.message
                chatDao.applyLastMessageForce(
                    chatId = chat.id,
                    messageId = row.serverId ?: row.clientId,
                    ts = row.createdAt,
                    preview = row.body.ifBlank { chat.lastMessagePreview.orEmpty() }.take(PREVIEW_MAX),
                    senderId = row.senderId,
                    senderName = row.senderName,
                )
            }
            repaired++
            logger.w(TAG, "event=chat_last_ts_repaired room_id=${chat.id.take(8)} bad_ts=${chat.lastMessageTs}")
        }
        return repaired
    }

    // ===== Drafts =====

    /** The saved draft of [roomId], or null when there is none. */
    suspend fun getDraft(roomId: String): String? = chatDraftDao.get(roomId)?.text?.takeIf { it.isNotEmpty() }

    /** Saves [text] as the draft of [roomId]; blank text deletes the draft. */
    suspend fun saveDraft(roomId: String, text: String) {
        if (text.isBlank()) {
            chatDraftDao.delete(roomId)
        } else {
            chatDraftDao.upsert(ChatDraftEntity(chatId = roomId, text = text, updatedAt = System.currentTimeMillis()))
        }
        logger.i(TAG, "event=chat_draft_saved room_id=${roomId.take(8)} len=${text.length}")
    }

    /** Every saved draft as a room-id-to-text map, re-emitted on every change. */
    fun observeDrafts(): Flow<Map<String, String>> = DraftsFlow(chatDraftDao.observeAll())

    // ===== Messages =====

    /**
     * Fetches one history page of [roomId] (the newest when [beforeTimestamp] is null) and caches
     * its messages; [hasMore] takes the page's has_more flag.
     */
    suspend fun getMessages(
        roomId: String,
        beforeTimestamp: String? = null,
        limit: Int? = null,
    ): Result<GetMessagesResponse> =
        restBody(logger, "get_messages") { api.getMessages(roomId, beforeTimestamp, limit) }.map { response ->
            val messages = response.messages.orEmpty()
            cacheQuietly("get_messages") { persistMessages(roomId, messages) }
            _hasMore.value = response.hasMore
            logger.i(
                TAG,
                "event=chat_messages_fetched room_id=${roomId.take(8)} count=${messages.size} " +
                    "before=${beforeTimestamp != null} has_more=${response.hasMore}",
            )
            response
        }

    /**
     * Fetches the page older than the oldest cached message of [roomId] and caches it. Throws
     * when the request fails. Returns how many messages the page held.
     */
    suspend fun loadMoreMessages(roomId: String): Int {
        val oldest = messageDao.observeByChat(roomId).first()
            .map { it.message }
            .filter { it.serverId != null }
            .minByOrNull { it.createdAt }
        val before = oldest?.let { Instant.ofEpochMilli(it.createdAt).toString() }
        val response = getMessages(roomId, before, PAGE_SIZE).getOrThrow()
        return response.messages.orEmpty().size
    }

    /** The newest [cap] cached messages of [roomId], oldest first, read once. */
    suspend fun observeCachedMessagesNow(roomId: String, cap: Int): List<Message> =
        MessagesFlow(messageDao.observeByChat(roomId)).first().takeLast(cap)

    /** The newest [cap] cached messages of [roomId], oldest first, re-emitted on every change. */
    fun observeCachedTail(roomId: String, cap: Int): Flow<List<Message>> =
        MessagesFlow(messageDao.observeByChat(roomId)).map { it.takeLast(cap) }

    /**
     * Marks the local sends of [roomId] that have waited for the server longer than
     * [PENDING_STALE_MS] as failed, so the screen offers a retry instead of a spinner. Returns how
     * many were marked.
     */
    suspend fun pruneStalePendingMessages(roomId: String): Int {
        val cutoff = System.currentTimeMillis() - PENDING_STALE_MS
        val stale = messageDao.observeByChat(roomId).first()
            .map { it.message }
            .filter { it.serverId == null && it.status == MessageRow.STATUS_SENDING && it.createdAt < cutoff }
        stale.forEach { writer.markSendFailed(it.clientId) }
        if (stale.isNotEmpty()) {
            logger.i(TAG, "event=chat_pending_pruned room_id=${roomId.take(8)} count=${stale.size}")
        }
        return stale.size
    }

    /**
     * Sends a text message. [clientMessageId] ties the server's copy to the local pending row,
     * which the acked message replaces in the cache.
     */
    suspend fun sendMessage(
        roomId: String,
        content: String,
        replyToId: String? = null,
        clientMessageId: String = UUID.randomUUID().toString(),
        mentionEntities: List<TextEntity>? = null,
        silent: Boolean = false,
    ): Result<Message> =
        restBody(logger, "send_message") {
            api.sendMessage(
                roomId,
                SendMessageRequest(
                    content = content,
                    replyToId = replyToId,
                    clientId = clientMessageId,
                    entities = mentionEntities?.takeIf { it.isNotEmpty() },
                    silent = silent,
                ),
            )
        }.map { message ->
            cacheQuietly("send_message") { persistSent(message, clientMessageId) }
            logger.i(TAG, "event=chat_message_sent room_id=${roomId.take(8)} message_id=${message.id.take(8)} client_id=${clientMessageId.take(8)}")
            message
        }

    /** Replaces the text of message [messageId] and caches the edited copy. */
    suspend fun editMessage(roomId: String, messageId: String, content: String): Result<Message> =
        restBody(logger, "edit_message") {
            api.editMessage(roomId, messageId, EditMessageRequest(content = content))
        }.map { message ->
            cacheQuietly("edit_message") { persistMessages(roomId, listOf(message)) }
            message
        }

    /**
     * Deletes [messageIds] of [roomId] on the server (for everyone when [deleteForAll]) and applies
     * the ids the server reports to the cache.
     */
    suspend fun deleteMessages(
        roomId: String,
        messageIds: List<String>,
        deleteForAll: Boolean,
    ): Result<DeleteMessagesResponse> =
        restBody(logger, "delete_messages") {
            api.deleteMessages(roomId, DeleteMessagesRequest(messageIds = messageIds, deleteForAll = deleteForAll))
        }.map { response ->
            @Suppress("USELESS_ELVIS")
            val deleted = response.messageIds ?: emptyList()
            cacheQuietly("delete_messages") { writer.deleteMessages(roomId, deleted, deleteForAll) }
            response
        }

    /** Forwards [messageIds] of [sourceRoomId] into every room of [targetRoomIds]. */
    suspend fun forwardMessages(
        sourceRoomId: String,
        messageIds: List<String>,
        targetRoomIds: List<String>,
    ): Result<ForwardMessagesResponse> =
        restBody(logger, "forward_messages") {
            api.forwardMessages(sourceRoomId, ForwardMessagesRequest(messageIds = messageIds, targetRoomIds = targetRoomIds))
        }.map { response ->
            @Suppress("USELESS_ELVIS")
            val created = response.messages ?: emptyList()
            cacheQuietly("forward_messages") {
                created.groupBy { it.roomId }.forEach { (roomId, messages) -> persistMessages(roomId, messages) }
            }
            logger.i(TAG, "event=chat_messages_forwarded source_room=${sourceRoomId.take(8)} created=${created.size}")
            response
        }

    /** Searches the messages of [roomId] on the server. */
    suspend fun searchMessages(roomId: String, query: String, limit: Int = SEARCH_LIMIT): Result<SearchMessagesResponse> =
        restBody(logger, "search_messages") { api.searchMessages(roomId, query, limit) }

    /** The pinned messages of [roomId], newest pin first. */
    suspend fun getPinnedMessages(roomId: String): Result<List<PinnedMessage>> =
        restBody(logger, "get_pinned_messages") { api.getPinnedMessages(roomId) }.map { it.pinnedMessages.orEmpty() }

    /** Pins message [messageId] in its room. */
    suspend fun pinMessage(messageId: String): Result<PinnedMessage> =
        restBody(logger, "pin_message") { api.pinMessage(messageId) }

    /** Unpins message [messageId]. */
    suspend fun unpinMessage(messageId: String): Result<Unit> =
        restCall(logger, "unpin_message") { api.unpinMessage(messageId) }.map { }

    /**
     * Sends [files] (each with its MIME type) as one album with [caption] on the first item; the
     * sent messages are cached.
     */
    suspend fun sendAttachmentGroup(
        roomId: String,
        files: List<Pair<File, String>>,
        caption: String,
        replyToId: String?,
    ): Result<List<Message>> {
        val parts = files.map { (file, mimeType) ->
            MultipartBody.Part.createFormData("files", file.name, file.asRequestBody(mimeType.toMediaTypeOrNull()))
        }
        return restBody(logger, "send_attachment_group") {
            api.sendAttachmentGroup(
                roomId = roomId,
                files = parts,
                content = caption.takeIf { it.isNotBlank() }?.toTextPart(),
                replyToId = replyToId?.takeIf { it.isNotBlank() }?.toTextPart(),
            )
        }.onSuccess { messages ->
            cacheQuietly("send_attachment_group") { persistMessages(roomId, messages, null) }
        }
    }

    /** One page of the shared media of [roomId] in [category], older than [before] when given. */
    suspend fun getRoomMedia(
        roomId: String,
        category: String,
        before: Long? = null,
        limit: Int = MEDIA_PAGE_SIZE,
    ): Result<RoomMediaResponse> = restBody(logger, "get_room_media") { api.getRoomMedia(roomId, category, before, limit) }

    /** Streams the media file of message [messageId]; the caller reads and closes the body. */
    suspend fun downloadMessageMedia(messageId: String): Result<ResponseBody> =
        restBody(logger, "download_message_media") { api.downloadMessageMedia(messageId) }

    /**
     * Uploads [file] as an attachment message. The upload reports its percentage to [onProgress]
     * and, in steps of ten, to the room's other members (upload-progress events). [uploadId] is
     * the client id that ties the message to its pending row. [durationMs] and [waveformSamples]
     * describe voice messages; [isRound] marks a video note. A 403 for voice or video notes comes
     * back as [VoiceMessagesNotAllowedException].
     */
    suspend fun sendAttachment(
        roomId: String,
        caption: String,
        file: File,
        mimeType: String,
        mediaType: String,
        uploadId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
        silent: Boolean = false,
        originalFileName: String? = null,
        blurHash: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        durationMs: Int? = null,
        waveformSamples: ByteArray? = null,
        isRound: Boolean = false,
    ): Result<Message> {
        val fileName = originalFileName?.takeIf { it.isNotBlank() } ?: file.name
        val totalBytes = file.length()
        var lastPostedStep = -1
        val body = file.asProgressRequestBody(mimeType.toMediaTypeOrNull()) { percent, sent, total ->
            onProgress?.invoke(percent)
            val step = percent / PROGRESS_STEP
            if (step != lastPostedStep) {
                lastPostedStep = step
                backgroundScope.launch {
                    sendAttachmentFileBody(roomId, uploadId, fileName, mediaType, total, sent, percent)
                }
            }
        }
        val result = restBody(logger, "send_attachment") {
            api.sendAttachment(
                roomId = roomId,
                content = caption.toTextPart(),
                clientId = uploadId.toTextPart(),
                voiceDurationMs = durationMs?.takeIf { it > 0 }?.toString()?.toTextPart(),
                voiceWaveform = waveformSamples?.takeIf { it.isNotEmpty() }
                    ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }?.toTextPart(),
                silent = silent.takeIf { it }?.toString()?.toTextPart(),
                isRound = isRound.takeIf { it }?.toString()?.toTextPart(),
                blurHash = blurHash?.takeIf { it.isNotBlank() }?.toTextPart(),
                fileSize = totalBytes.toString().toTextPart(),
                mediaWidth = mediaWidth?.takeIf { it > 0 }?.toString()?.toTextPart(),
                mediaHeight = mediaHeight?.takeIf { it > 0 }?.toString()?.toTextPart(),
                file = MultipartBody.Part.createFormData("file", fileName, body),
            )
        }
        result.onFailure { error ->
            logger.w(TAG, "event=chat_attachment_failed room_id=${roomId.take(8)} media_type=$mediaType bytes=$totalBytes err=${error.message}")
        }
        return result.fold(
            onSuccess = { message ->
                cacheQuietly("send_attachment") { persistSent(message, uploadId) }
                logger.i(TAG, "event=chat_attachment_sent room_id=${roomId.take(8)} message_id=${message.id.take(8)} media_type=$mediaType bytes=$totalBytes")
                Result.success(message)
            },
            onFailure = { error ->
                Result.failure(if (error.isVoiceRestricted()) VoiceMessagesNotAllowedException() else error)
            },
        )
    }

    /** Sends a location with its map [snapshot] image as a message of [roomId]. */
    suspend fun createLocation(
        roomId: String,
        latitude: Double,
        longitude: Double,
        title: String,
        snapshot: File,
    ): Result<Message> {
        val clientId = UUID.randomUUID().toString()
        val mime = if (snapshot.extension.equals("png", ignoreCase = true)) "image/png" else "image/jpeg"
        return restBody(logger, "create_location") {
            api.sendLocation(
                roomId = roomId,
                file = MultipartBody.Part.createFormData("file", snapshot.name, snapshot.asRequestBody(mime.toMediaTypeOrNull())),
                latitude = latitude.toString().toTextPart(),
                longitude = longitude.toString().toTextPart(),
                placeTitle = title.toTextPart(),
                clientId = clientId.toTextPart(),
            )
        }.map { message ->
            cacheQuietly("create_location") { persistSent(message, clientId) }
            message
        }
    }

    // ===== Polls and checklists =====

    /** Posts a poll into [roomId]. */
    suspend fun createPoll(roomId: String, question: String, options: List<String>, allowsMultiple: Boolean): Result<Message> {
        val clientId = UUID.randomUUID().toString()
        return restBody(logger, "create_poll") {
            api.createPoll(roomId, CreatePollRequest(question, options, allowsMultiple, clientId))
        }.map { message ->
            cacheQuietly("create_poll") { persistSent(message, clientId) }
            message
        }
    }

    /** Votes [optionIds] in poll [pollId]; the returned poll's counts are written to the cached message. */
    suspend fun votePoll(pollId: String, optionIds: List<String>): Result<Poll> =
        restBody(logger, "vote_poll") { api.votePoll(pollId, VotePollRequest(optionIds)) }.map { poll ->
            cacheQuietly("vote_poll") {
                writer.applyPollVote(
                    messageServerId = poll.messageId,
                    optionVoterCounts = poll.optionsOrEmpty.associate { it.id to it.voterCount },
                    totalVoterCount = poll.totalVoterCount,
                    myVotedOptionIds = poll.myVotedOptionIds,
                )
            }
            poll
        }

    /**
     * [votePoll] for the poll of message [messageId], with the server's refusals told apart: a
     * closed poll gives [VotePollResult.Closed], a repeated vote [VotePollResult.AlreadyVoted].
     */
    suspend fun votePoll(messageId: String, pollId: String, optionIds: List<String>): VotePollResult =
        votePoll(pollId, optionIds).fold(
            onSuccess = { VotePollResult.Success(it) },
            onFailure = { error ->
                val code = (error as? ChatHttpException)?.message.orEmpty()
                logger.w(TAG, "event=chat_vote_refused message_id=${messageId.take(8)} error=${error.message}")
                when {
                    code == "poll_closed" || code.endsWith("closed") -> VotePollResult.Closed
                    code == "already_voted" || code.startsWith("already") -> VotePollResult.AlreadyVoted
                    else -> VotePollResult.Error(error)
                }
            },
        )

    /** Posts a checklist into [roomId]. */
    suspend fun createChecklist(roomId: String, title: String, items: List<String>): Result<Message> {
        val clientId = UUID.randomUUID().toString()
        return restBody(logger, "create_checklist") {
            api.createChecklist(roomId, CreateChecklistRequest(title, items, clientId))
        }.map { message ->
            cacheQuietly("create_checklist") { persistSent(message, clientId) }
            message
        }
    }

    /** Checks or unchecks item [itemId]; the returned checklist is written to the cached message. */
    suspend fun toggleChecklistItem(checklistId: String, itemId: String, checked: Boolean): Result<Checklist> =
        restBody(logger, "toggle_checklist_item") {
            api.toggleChecklistItem(checklistId, ToggleChecklistItemRequest(itemId, checked))
        }.map { checklist ->
            checklist.itemsOrEmpty.firstOrNull { it.id == itemId }?.let { item ->
                cacheQuietly("toggle_checklist_item") { writer.applyChecklistToggle(checklist.messageId, item) }
            }
            checklist
        }

    // ===== Reactions and read state =====

    /** Adds [emoji] to message [messageId]; a Premium-only emoji gives [AddReactionResult.PremiumRequired]. */
    suspend fun addReaction(roomId: String, messageId: String, emoji: String): AddReactionResult =
        restBody(logger, "add_reaction") { api.addReaction(roomId, messageId, AddReactionRequest(emoji)) }.fold(
            onSuccess = { reaction ->
                cacheQuietly("add_reaction") { writer.addReaction(messageId, reaction.toEntity(0L)) }
                AddReactionResult.Success(reaction)
            },
            onFailure = { error ->
                if (error.isPremiumRequired()) AddReactionResult.PremiumRequired else AddReactionResult.Error(error)
            },
        )

    /** Removes [emoji] from message [messageId]; the cache follows with the server's reaction event. */
    suspend fun removeReaction(roomId: String, messageId: String, emoji: String): Result<Unit> =
        restCall(logger, "remove_reaction") { api.removeReaction(roomId, messageId, emoji) }.map { }

    /** Marks the reactions on [messageIds] as seen, on the server and in the cache. */
    suspend fun markReactionViews(roomId: String, messageIds: List<String>): Result<Unit> =
        restCall(logger, "mark_reaction_views") {
            api.markReactionViews(roomId, MarkReactionViewsRequest(messageIds))
        }.map {
            cacheQuietly("mark_reaction_views") { writer.markReactionsViewed(messageIds) }
        }

    /**
     * Marks room [roomId] as read; when [messageId] is given, the room's read mark moves to it at
     * once (a screen left before the reply still counts as read), and the cached unread count
     * drops to 0 when the server confirms.
     */
    suspend fun markAsRead(roomId: String, messageId: String? = null): Result<Unit> {
        messageId?.takeIf { it.isNotBlank() }?.let { cacheQuietly("mark_as_read") { chatDao.applyReadMark(roomId, it) } }
        return restCall(logger, "mark_as_read") { api.markChatAsRead(roomId) }.map {
            cacheQuietly("mark_as_read") { writer.setUnreadCount(roomId, 0) }
        }
    }

    // ===== Room settings =====

    /**
     * Mutes room [roomId] for [duration] ("30m", "1h", "24h", "forever") or lifts the mute
     * ("unmute"); the cached mute takes the server's muted_until.
     */
    suspend fun muteRoom(roomId: String, duration: String): Result<Unit> =
        restCall(logger, "mute_room") { api.muteRoom(roomId, MuteRoomRequest(duration)) }.map { reply ->
            val until = reply?.get("muted_until")?.let { parseIsoOrNull(it) } ?: 0L
            cacheQuietly("mute_room") { chatDao.setMute(roomId, until, if (until > 0L) "muted" else null) }
        }

    /** Pins room [roomId] at the top of the list; more pins than free plans allow give PremiumRequired. */
    suspend fun pinRoom(roomId: String): PinRoomResult =
        restBody(logger, "pin_room") { api.pinRoom(roomId) }.fold(
            onSuccess = { reply ->
                cacheQuietly("pin_room") { chatDao.applyPinnedOrder(roomId, reply.pinnedOrder) }
                PinRoomResult.Success(reply.pinnedOrder)
            },
            onFailure = { error ->
                if (error.isPremiumRequired()) PinRoomResult.PremiumRequired else PinRoomResult.Error(error)
            },
        )

    /** Unpins room [roomId]. */
    suspend fun unpinRoom(roomId: String): Result<Unit> =
        restCall(logger, "unpin_room") { api.unpinRoom(roomId) }.map {
            cacheQuietly("unpin_room") { chatDao.applyPinnedOrder(roomId, null) }
        }

    /** Deletes the whole history of [roomId] for everyone; the cached messages go too. */
    suspend fun wipeRoomHistory(roomId: String): Result<Unit> =
        restCall(logger, "wipe_room_history") { api.wipeRoomHistory(roomId) }.map {
            cacheQuietly("wipe_room_history") { clearLocalHistory(roomId) }
        }

    /** Clears the history of [roomId], for this user only when [forMe]; the cached messages go too. */
    suspend fun clearRoom(roomId: String, forMe: Boolean): Result<Unit> =
        restCall(logger, "clear_room") { api.clearRoom(roomId, forMe) }.map {
            cacheQuietly("clear_room") { clearLocalHistory(roomId) }
        }

    /**
     * Deletes room [roomId] ([hard] for everyone; [wipeMine] also erases this user's messages) and
     * drops it from the cache.
     */
    suspend fun deleteRoom(roomId: String, hard: Boolean = false, wipeMine: Boolean = false): Result<Unit> =
        restCall(logger, "delete_room") { api.deleteRoom(roomId, hard, wipeMine) }.map {
            cacheQuietly("delete_room") { removeLocalRoom(roomId) }
        }

    /** Accepts the chat request of room [roomId]. */
    suspend fun acceptRequest(roomId: String): Result<Unit> =
        restCall(logger, "accept_request") { api.acceptRoom(roomId) }.map {
            cacheQuietly("accept_request") { writer.applyMyAcceptState(roomId, "accepted") }
        }

    /** Declines the chat request of room [roomId]. */
    suspend fun declineRequest(roomId: String): Result<Unit> =
        restCall(logger, "decline_request") { api.declineRoom(roomId) }.map {
            cacheQuietly("decline_request") { writer.applyMyAcceptState(roomId, "declined") }
        }

    /** Renames room [roomId] and/or changes its description; null leaves a field unchanged. */
    suspend fun updateRoomInfo(roomId: String, name: String?, description: String?): Result<Unit> =
        restCall(logger, "update_room_info") { api.updateRoom(roomId, UpdateRoomRequest(name, description)) }.map {
            if (!name.isNullOrBlank()) cacheQuietly("update_room_info") { writer.applyRoomRename(roomId, name) }
        }

    /** Uploads [file] as the avatar of room [roomId]; the result is the new avatar URL. */
    suspend fun uploadRoomAvatar(roomId: String, file: File, mime: String): Result<String> =
        restCall(logger, "upload_room_avatar") {
            api.uploadRoomAvatar(roomId, MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull())))
        }.map { reply -> reply?.get("avatar_url").orEmpty() }

    /** Removes the avatar of room [roomId]. */
    suspend fun deleteRoomAvatar(roomId: String): Result<Unit> =
        restCall(logger, "delete_room_avatar") { api.deleteRoomAvatar(roomId) }.map { }

    /** Gives member [userId] of [roomId] the [role]; the cached member list follows. */
    suspend fun setMemberRole(roomId: String, userId: String, role: String): Result<Unit> =
        restCall(logger, "set_member_role") { api.setMemberRole(roomId, userId, SetMemberRoleRequest(role)) }.map {
            cacheQuietly("set_member_role") {
                updateCachedMembers(roomId) { members -> members.map { if (it.userId == userId) it.copy(role = role) else it } }
            }
        }

    /** Adds user [userId] to group [roomId]; the cached member list is fetched again. */
    suspend fun addMember(roomId: String, userId: String): Result<Unit> =
        restCall(logger, "add_member") { api.addMember(roomId, AddMemberRequest(userId)) }.map {
            cacheQuietly("add_member") { getRoomMembersWithType(roomId) }
        }

    /** Removes user [userId] from [roomId] (the current user leaving included). */
    suspend fun removeMember(roomId: String, userId: String): Result<Unit> =
        restCall(logger, "remove_member") { api.removeMember(roomId, userId) }.map {
            cacheQuietly("remove_member") { updateCachedMembers(roomId) { members -> members.filterNot { it.userId == userId } } }
        }

    /** Sets the notification level of [roomId] ("all", "mentions", "none"). */
    suspend fun updateNotificationLevel(roomId: String, level: String): Result<Unit> =
        restCall(logger, "update_notification_level") {
            api.updateNotificationLevel(roomId, UpdateNotificationLevelRequest(level))
        }.map { }

    /** The members of [roomId]; the list is cached on the room. */
    suspend fun getRoomMembers(roomId: String): Result<List<ChatMember>> =
        getRoomMembersWithType(roomId).map { it.members.orEmpty() }

    /** The members of [roomId] with the room's type, avatar, description and member limit. */
    suspend fun getRoomMembersWithType(roomId: String): Result<GetMembersResponse> =
        restBody(logger, "get_room_members") { api.getRoomMembers(roomId) }.map { response ->
            response.members?.let { members ->
                cacheQuietly("get_room_members") { writer.applyMembersJson(roomId, membersJson(members)) }
            }
            response
        }

    /** Restricts the reactions of room [roomId] to [allowed] (an empty list allows none). */
    suspend fun updateRoomAllowedReactions(roomId: String, allowed: List<String>): Result<Unit> =
        restCall(logger, "update_allowed_reactions") {
            api.updateRoomAllowedReactions(roomId, UpdateAllowedReactionsRequest(allowed))
        }.map {
            cacheQuietly("update_allowed_reactions") { chatDao.applyAllowedReactionsJson(roomId, gson.toJson(allowed)) }
        }

    /** Allows every reaction in room [roomId] again. */
    suspend fun resetRoomAllowedReactions(roomId: String): Result<Unit> =
        restCall(logger, "reset_allowed_reactions") { api.resetRoomAllowedReactions(roomId) }.map {
            cacheQuietly("reset_allowed_reactions") { chatDao.applyAllowedReactionsJson(roomId, null) }
        }

    /** Sets the auto-delete timer of room [roomId]; 0 turns it off. */
    suspend fun updateRoomAutoDelete(roomId: String, ttlSeconds: Int): Result<Unit> =
        restCall(logger, "update_auto_delete") { api.setRoomAutoDelete(roomId, UpdateAutoDeleteRequest(ttlSeconds)) }.map {
            cacheQuietly("update_auto_delete") { chatDao.applyAutoDeleteTtl(roomId, ttlSeconds.takeIf { it > 0 }) }
        }

    /**
     * Applies room settings: [allowedReactions] (null allows every reaction) and, when given,
     * [autoDeleteTtlSeconds]. Throws the first failure; returns the settings now in force.
     */
    suspend fun updateRoomSettings(
        roomId: String,
        allowedReactions: List<String>?,
        autoDeleteTtlSeconds: Int? = null,
    ): RoomSettingsUpdate {
        if (allowedReactions == null) {
            resetRoomAllowedReactions(roomId).getOrThrow()
        } else {
            updateRoomAllowedReactions(roomId, allowedReactions).getOrThrow()
        }
        autoDeleteTtlSeconds?.let { updateRoomAutoDelete(roomId, it).getOrThrow() }
        return RoomSettingsUpdate(autoDeleteTtlSeconds, allowedReactions)
    }

    // ===== Profiles, bots, GIFs =====

    /** The public profile of [userId]. */
    suspend fun getPeerProfile(userId: String): Result<PeerProfile> =
        restBody(logger, "get_peer_profile") { api.getPeerProfile(userId) }

    /** Presses an inline button: sends its [data] to bot [botId] for message [messageId]. */
    suspend fun sendCallbackQuery(botId: String, messageId: String, roomId: String, data: String): Result<CallbackQueryResponse> =
        restBody(logger, "send_callback_query") { api.sendCallbackQuery(CallbackQueryRequest(botId, messageId, roomId, data)) }

    /** GIFs matching [query], [limit] per page from position [pos]. */
    suspend fun gifSearch(query: String, limit: Int, pos: Int = 1): Result<GifPage> =
        restBody(logger, "gif_search") { api.gifSearch(query, pos, limit) }

    /** Trending GIFs, [limit] per page from position [pos]. */
    suspend fun gifTrending(limit: Int, pos: Int = 1): Result<GifPage> =
        restBody(logger, "gif_trending") { api.gifTrending(pos, limit) }

    // ===== Translation and transcription =====

    /**
     * Transcribes voice message [messageId] and caches the text. Throws on failure; a missing
     * Premium plan is a [ChatHttpException] with code 402.
     */
    suspend fun transcribe(messageId: String): TranscribeVoiceResponse {
        val response = restBody(logger, "transcribe") { api.transcribeVoice(messageId) }.premiumAware().getOrThrow()
        cacheQuietly("transcribe") { writer.updateVoiceTranscript(messageId, response.text) }
        return response
    }

    /**
     * Translates message [messageId] into [targetLang] and caches the translation. Throws on
     * failure, including an empty translation.
     */
    suspend fun translate(messageId: String, targetLang: String): TranslateMessageResponse {
        val response = restBody(logger, "translate") { api.translateMessage(messageId, targetLang) }.premiumAware().getOrThrow()
        if (response.text.isBlank()) throw EmptyGeminiResponseException("empty translation")
        cacheQuietly("translate") {
            writer.upsertTranslation(messageId, response.targetLang.ifBlank { targetLang }, response.text, response.sourceLang)
        }
        return response
    }

    /** Translates [messageIds] into [targetLang] in one call and caches every translated item. */
    suspend fun translateBatchMessages(messageIds: List<String>, targetLang: String): TranslateBatchResult =
        restBody(logger, "translate_batch") { api.translateBatch(TranslateBatchRequest(messageIds, targetLang)) }.fold(
            onSuccess = { response ->
                cacheQuietly("translate_batch") {
                    response.items.filter { it.error.isEmpty() && it.text.isNotBlank() }.forEach { item ->
                        writer.upsertTranslation(item.messageId, targetLang, item.text, item.sourceLang)
                    }
                }
                TranslateBatchResult.Success(response.items)
            },
            onFailure = { error ->
                if (error.isPremiumRequired()) TranslateBatchResult.PremiumRequired else TranslateBatchResult.Error(error)
            },
        )

    // ===== Live events =====

    /** Rooms first seen through live events, oldest first. */
    fun observeDiscoveredChats(): StateFlow<List<DiscoveredChat>> = discoveredChats.asStateFlow()

    /**
     * Opens the per-chat socket of [roomId] (`<base>/chat/rooms/<roomId>/ws?device_id=`, with the
     * Bearer token from the shared client's interceptor). [onOpen] and [onFailure] run on OkHttp's
     * thread; frames go to [socketFrames], and `message` / `message_edited` frames are also cached.
     * Returns null when the repository was built without a socket client or base URL.
     */
    fun openChatWebSocket(
        roomId: String,
        deviceId: String,
        onOpen: () -> Unit,
        onFailure: (Throwable) -> Unit,
    ): WebSocket? {
        val client = socketClient
        val base = baseUrlProvider?.invoke()
        if (client == null || base.isNullOrBlank()) {
            logger.w(TAG, "event=chat_room_ws_unavailable room_id=${roomId.take(8)} reason=not_configured")
            return null
        }
        val url = buildString {
            append(base.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://"))
            append("/chat/rooms/").append(URLEncoder.encode(roomId, "UTF-8")).append("/ws")
            if (deviceId.isNotBlank()) append("?device_id=").append(URLEncoder.encode(deviceId, "UTF-8"))
        }
        logger.i(TAG, "event=chat_room_ws_connect room_id=${roomId.take(8)} has_device=${deviceId.isNotBlank()}")
        val listener = ChatRoomSocketListener(roomId, logger, onOpen, onFailure) { frame ->
            _socketFrames.tryEmit(frame)
            val payload = frame.payload
            if (payload != null && (frame.type == "message" || frame.type == "message_edited")) {
                backgroundScope.launch { cacheQuietly("room_ws_${frame.type}") { onWsMessage(payload) } }
            }
        }
        return client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    /** A new message from a live event ([payload] is the message, or wraps it as `message`). */
    suspend fun onWsMessage(payload: JsonElement) {
        val message = parseMessage(payload) ?: return logDropped("message")
        val created = writer.ensureChatExists(message.roomId)
        persistMessages(message.roomId, listOf(message), clientId = message.clientId)
        if (created) discover(message.roomId)
    }

    /** An edited message from a live event; the cached copy is replaced, keeping its seq. */
    suspend fun onWsMessageEdited(payload: JsonElement) {
        val message = parseMessage(payload) ?: return logDropped("message_edited")
        persistMessages(message.roomId, listOf(message))
    }

    /**
     * Deleted messages from a live event: `{room_id, message_ids, delete_for_all}`, or a single
     * `message_id`. Deletion for everyone leaves tombstones; otherwise the rows go.
     */
    suspend fun onWsMessageDeleted(payload: JsonElement) {
        val obj = payload.asObjectOrNull() ?: return logDropped("messages_deleted")
        val roomId = obj.string("room_id") ?: return logDropped("messages_deleted")
        val ids = obj.get("message_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asStringOrNull() }
            ?: listOfNotNull(obj.string("message_id"))
        val forAll = obj.get("delete_for_all")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        writer.deleteMessages(roomId, ids, forAll)
    }

    /** A room created or changed on the server ([payload] is the room, or wraps it as `room`). */
    suspend fun onWsChatUpdated(payload: JsonElement) {
        val obj = payload.asObjectOrNull() ?: return logDropped("chat_updated")
        val room = runCatching { gson.fromJson(obj.get("room")?.takeIf { it.isJsonObject } ?: obj, ChatRoom::class.java) }
            .getOrNull()?.takeIf { !it.id.isNullOrBlank() } ?: return logDropped("chat_updated")
        val isNew = chatDao.getById(room.id) == null
        writer.upsertChat(room.toEntity())
        if (isNew) discover(room.id)
    }

    /** Messages [messageIds] of [chatId] reached the peer. */
    suspend fun onWsDelivered(chatId: String, messageIds: List<String>) {
        writer.applyStatusUpdateForRoom(chatId, messageIds, MessageRow.STATUS_DELIVERED, "delivered")
    }

    /**
     * The peer of [chatId] read up to [messageId]: every cached message up to it is marked read,
     * and [remoteReadState] gets how many cached messages after it remain unread.
     */
    suspend fun onWsRead(chatId: String, messageId: String) {
        val rows = messageDao.observeByChat(chatId).first().map { it.message }.filter { !it.isDeleted }
        val index = rows.indexOfFirst { it.serverId == messageId || it.clientId == messageId }
        if (index >= 0) {
            val readIds = rows.subList(0, index + 1).mapNotNull { it.serverId }
            writer.applyStatusUpdateForRoom(chatId, readIds, MessageRow.STATUS_READ, "read")
        }
        val peerCount = if (index >= 0) rows.size - index - 1 else rows.size
        _remoteReadState.emit(RemoteReadState(chatId, peerCount, messageId))
    }

    /** Member [userId] left [chatId]; the cached member list drops them. */
    suspend fun onWsMemberLeft(chatId: String, userId: String) {
        updateCachedMembers(chatId) { members -> members.filterNot { it.userId == userId } }
    }

    /** [userId] reacted with [emoji] to message [messageId] of [chatId]. */
    suspend fun onWsReaction(chatId: String, messageId: String, userId: String, emoji: String) {
        val userName = cachedMembers(chatId).firstOrNull { it.userId == userId }?.name.orEmpty()
        writer.applyWsReaction(messageId, userId, userName, emoji, action = "add", isOwn = false)
    }

    /** Member [memberId] of [chatId] now has [role]. */
    suspend fun onWsMemberRoleChanged(chatId: String, memberId: String, role: String) {
        updateCachedMembers(chatId) { members -> members.map { if (it.userId == memberId) it.copy(role = role) else it } }
    }

    /**
     * Read receipts of [chatId] were shown ([show]) or hidden; [syncTs] is this user's last read
     * seq at that moment. Published on [readReceiptVisibilityEvents].
     */
    suspend fun onWsReadReceiptVisibility(chatId: String, show: Boolean, syncTs: Long) {
        _readReceiptVisibility.emit(ReadReceiptVisibilityEvent(roomId = chatId, hidden = !show, lastReadSeq = syncTs))
        logger.i(TAG, "event=chat_read_receipt_visibility room_id=${chatId.take(8)} show=$show seq=$syncTs")
    }

    /**
     * The allowed reactions of [roomId] changed on the server (`room_updated`); null allows every
     * reaction. Shaped for [ru.selnenor.chat.core.runtime.ChatSyncEventCallbacks.onRoomAllowedReactionsChanged].
     */
    suspend fun onWsRoomAllowedReactionsChanged(roomId: String, allowed: List<String>?) {
        chatDao.applyAllowedReactionsJson(roomId, allowed?.let { gson.toJson(it) })
    }

    /** The auto-delete timer of [roomId] changed; null or 0 turns it off. */
    suspend fun onWsRoomAutoDeleteChanged(roomId: String, ttlSeconds: Int?) {
        chatDao.applyAutoDeleteTtl(roomId, ttlSeconds?.takeIf { it > 0 })
    }

    /** The server finished transcribing voice message [messageId]. */
    suspend fun onWsVoiceTranscribed(messageId: String, text: String) {
        writer.updateVoiceTranscript(messageId, text)
    }

    /** The server sent the [targetLang] translation of message [messageId]. */
    suspend fun onWsMessageTranslated(messageId: String, targetLang: String, text: String, sourceLang: String?) {
        writer.upsertTranslation(messageId, targetLang, text, sourceLang)
    }

    // ===== Helpers =====

    /**
     * Epoch millis of an ISO-8601 time (`Z` or an explicit offset); the current time when [iso]
     * is null, blank or unparseable.
     */
    fun parseIsoOrNowMs(iso: String?): Long = iso?.let { parseIsoOrNull(it) } ?: System.currentTimeMillis()

    /** Caches [messages] of [roomId] with their attachments and moves the room's preview. */
    private suspend fun persistMessages(roomId: String, messages: List<Message>, clientId: String? = null) {
        if (messages.isEmpty()) return
        writer.runInTransaction {
            persistMessagesBody(messages, Ref.IntRef(), Ref.LongRef(), Ref.ObjectRef(), roomId)
            // The server's copy takes over the pending row with the same client id and keeps that
            // id, so the conversation's list pairs the sent message with its pending copy.
            clientId?.takeIf { it.isNotBlank() }?.let { id ->
                messages.forEach { writer.upsertMessage(it.toEntity(readState = 1, clientIdOverride = id)) }
            }
        }
    }

    /** Caches a message this device sent, replacing its pending row [clientId]. */
    private suspend fun persistSent(message: Message, clientId: String) {
        persistMessages(message.roomId.ifBlank { return }, listOf(message), clientId)
    }

    private suspend fun clearLocalHistory(roomId: String) {
        writer.deleteByChat(roomId)
        chatDao.clearLastMessage(roomId)
        writer.setUnreadCount(roomId, 0)
    }

    private suspend fun cachedMembers(roomId: String): List<ChatMember> =
        chatDao.getById(roomId)?.membersJson?.let { json ->
            runCatching { gson.fromJson<List<ChatMember>>(json, MEMBER_LIST_TYPE) }.getOrNull()
        }.orEmpty()

    private suspend fun updateCachedMembers(roomId: String, change: (List<ChatMember>) -> List<ChatMember>) {
        val current = cachedMembers(roomId)
        if (current.isEmpty()) return
        writer.applyMembersJson(roomId, membersJson(change(current)))
    }

    /** Members are stored without presence, as [toEntity] stores them. */
    private fun membersJson(members: List<ChatMember>): String = gson.toJson(members.map { it.copy(isOnline = false) })

    private fun discover(roomId: String) {
        discoveredChats.update { list ->
            if (list.any { it.roomId == roomId }) list else list + DiscoveredChat(roomId, System.currentTimeMillis())
        }
        logger.i(TAG, "event=chat_room_discovered room_id=${roomId.take(8)}")
    }

    private fun parseMessage(payload: JsonElement): Message? {
        val obj = payload.asObjectOrNull() ?: return null
        val source = obj.get("message")?.takeIf { it.isJsonObject } ?: obj
        return runCatching { gson.fromJson(source, Message::class.java) }.getOrNull()
            ?.takeIf { !it.id.isNullOrBlank() && !it.roomId.isNullOrBlank() }
    }

    private fun logDropped(type: String) {
        logger.w(TAG, "event=chat_ws_event_dropped type=$type reason=unreadable_payload")
    }

    /**
     * Runs a cache write after a successful call; a failed write is logged and does not turn the
     * call's result into a failure.
     */
    private suspend fun cacheQuietly(op: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e(TAG, "event=chat_cache_write_failed op=$op type=${e.javaClass.simpleName} message=${e.message}")
        }
    }

    private fun String.toTextPart(): RequestBody = toRequestBody(TEXT_PLAIN)

    /** A Premium refusal becomes the [PremiumRequiredException] the conversation screen upsells on. */
    private fun <T> Result<T>.premiumAware(): Result<T> = recoverCatching { error ->
        throw if (error.isPremiumRequired()) PremiumRequiredException(reason = error.message) else error
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.string(key: String): String? = get(key)?.asStringOrNull()

    private fun JsonElement.asStringOrNull(): String? =
        takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    companion object {
        private const val TAG = "ChatRepository"

        /** How many of the newest cached messages the chat screen keeps observed. */
        const val TAIL_CAP_MESSAGES = 200

        /** History page size of [loadMoreMessages]. */
        const val PAGE_SIZE = 30

        private const val SEARCH_LIMIT = 200
        private const val MEDIA_PAGE_SIZE = 60
        private const val PREVIEW_MAX = 200
        private const val PROGRESS_STEP = 10
        private const val EVENT_BUFFER = 16
        private const val SOCKET_BUFFER = 64

        /** A local send still waiting after this long is shown as failed. */
        private const val PENDING_STALE_MS = 10 * 60 * 1000L

        /** Last-message times further in the future than this count as corrupted. */
        private const val CORRUPT_TS_SLACK_MS = 24 * 60 * 60 * 1000L

        private val TEXT_PLAIN = "text/plain; charset=utf-8".toMediaTypeOrNull()
        private val MEMBER_LIST_TYPE = TypeToken.getParameterized(List::class.java, ChatMember::class.java).type

        /** Epoch millis of an ISO-8601 time with `Z` or an offset; null when blank or unparseable. */
        private fun parseIsoOrNull(iso: String): Long? {
            if (iso.isBlank()) return null
            return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
        }
    }
}
