/*
 * Drives a profile screen for one target user: it fetches that user's profile, looks for an
 * existing local private room with them and, if one exists, opens shared media tabs for it and
 * reads the current user's mute state there. Every result is merged into one MutableStateFlow of
 * UserProfileUiState that the UI observes. SharedMediaTabsController and the optional VoicePlayer
 * push their own state into it from collectors started in init. Navigation, document-open and
 * media-unavailable requests are one-shot fields that stay set until the UI calls the matching
 * clearing method.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.ensureLocalMediaCopy
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Общий профиль пользователя: имя, аватар, данные собеседника и общие медиа.
 * Действия — открыть чат / звонок / уведомления — относятся к targetUserId.
 */
abstract class BaseUserProfileViewModel(
    protected val chatRepository: ChatRepository,
    partnerId: String,
    partnerName: String,
    myUserId: String,
    private val voicePlayer: VoicePlayer? = null,
    context: Context? = null,
    protected val mediaReceiptSender: MediaReceiptSender? = null,
    log: (level: String, message: String, serverSync: Boolean) -> Unit = { _, _, _ -> },
) : ViewModel() {

    // Every repository call, navigation and log line about "the user" uses this id; currentUserId
    // is used only for self-detection, the mute lookup and receipt decisions.
    private val targetUserId: String = partnerId

    protected val currentUserId: String = myUserId

    // When this is null, toggleAudioPlayback and openDocument return at once and do nothing.
    private val appContext: Context? = context

    // The private log never passes serverSync, so every message from this class, including those
    // forwarded from the media tabs, reaches the sink with serverSync = true.
    private val logSink: (level: String, message: String, serverSync: Boolean) -> Unit = log

    // Ids of messages whose local copy is still being fetched. Set.add returns false for an id
    // already present, so repeat taps on the same message are dropped until the finally block
    // removes the id.
    private val documentLoads = mutableSetOf<String>()
    private val audioLoads = mutableSetOf<String>()

    // The name passed in is shown before the repository answers. isSelf is true when both ids
    // match, e.g. partnerId "u1" and myUserId "u1".
    private val _uiState = MutableStateFlow(
        UserProfileUiState(
            name = partnerName,
            isSelf = targetUserId == currentUserId,
        ),
    )
    val uiState: StateFlow<UserProfileUiState> = _uiState.asStateFlow()

    // The controller is opened only from resolveLocalRoom, so with no local room this class never
    // opens any media tab. The lambda adapts its two-argument callback to log.
    private val sharedMediaTabs = SharedMediaTabsController(chatRepository, viewModelScope) { level, message ->
        this.log(level, message)
    }

    init {
        this.log(
            level = "iNow",
            message = "event=user_profile_open build_marker=$BUILD_MARKER target_user_id_prefix=${targetUserId.take(8)} name_len=${partnerName.length}",
        )
        // Mirrors each media-tab state into uiState.media for as long as viewModelScope lives.
        viewModelScope.launch {
            sharedMediaTabs.state.collect { mediaState ->
                _uiState.update { it.copy(media = mediaState) }
            }
        }
        if (voicePlayer != null) {
            viewModelScope.launch {
                // Only the active source id and the playing flag are copied, so the UI can tell
                // which message is loaded and whether it is paused.
                voicePlayer.state.collect { playerState ->
                    _uiState.update {
                        it.copy(
                            playingAudioId = playerState.activeSourceId,
                            isAudioPlaying = playerState.isPlaying,
                        )
                    }
                }
            }
        }
        // Both calls launch coroutines and return at once, so their results can land in either
        // order. Each update touches only its own fields (roomId versus name, avatarUrl and
        // profile), so neither overwrites the other.
        resolveLocalRoom()
        loadProfile()
    }

    private fun log(level: String, message: String, serverSync: Boolean = true) {
        logSink(level, message, serverSync)
    }

    // Public, so the UI can retry. A blank displayName keeps the current name, and a null or blank
    // avatarUrl keeps the current avatar. For example, displayName "" leaves the constructor's
    // partnerName on screen. On failure the state is unchanged and only a warning is logged.
    fun loadProfile() {
        viewModelScope.launch {
            chatRepository.getPeerProfile(targetUserId).onSuccess { peer ->
                _uiState.update { current ->
                    current.copy(
                        name = peer.displayName.ifBlank { current.name },
                        avatarUrl = peer.avatarUrl?.takeIf { it.isNotBlank() } ?: current.avatarUrl,
                        profile = peer,
                    )
                }
                log(
                    level = "iNow",
                    message = "event=user_profile_loaded target_user_id_prefix=${targetUserId.take(8)} has_phone=${peer.phone.isNotBlank()} has_birthday=${peer.birthDate.isNotBlank()} has_username=${peer.username.isNotBlank()} online=${peer.isOnline}",
                )
            }.onFailure { error ->
                log("w", "event=user_profile_load_failed target_user_id_prefix=${targetUserId.take(8)} error=${error.message}")
            }
        }
    }

    // When no room is found, roomId stays null: openChat then creates a room, toggleMute returns
    // without acting and call sends an empty roomId.
    private fun resolveLocalRoom() {
        viewModelScope.launch {
            val localRoom = chatRepository.findLocalPrivateRoomWith(targetUserId)
            if (localRoom == null) {
                log("iNow", "event=user_profile_no_local_room target_user_id_prefix=${targetUserId.take(8)}")
                return@launch
            }
            _uiState.update { it.copy(roomId = localRoom.id) }
            sharedMediaTabs.open(localRoom.id)
            refreshMuteState(roomId = localRoom.id)
        }
    }

    // A failed members request is ignored. If the current user is not in the list, muteState keeps
    // its previous value.
    private fun refreshMuteState(roomId: String) {
        viewModelScope.launch {
            chatRepository.getRoomMembers(roomId).onSuccess { members ->
                val me = members.firstOrNull { it.userId == currentUserId } ?: return@onSuccess
                _uiState.update { it.copy(muteState = me.muteState) }
            }
        }
    }

    // With a known roomId, navigation is set immediately with no network call. Otherwise the room
    // is fetched or created and its id is stored, so later taps take the fast path. The title
    // falls back to the profile name when the room name is blank.
    fun openChat() {
        val state = _uiState.value
        state.roomId?.let { roomId ->
            _uiState.update {
                it.copy(navigateToChat = NavigateToChatData(roomId = roomId, title = it.name))
            }
            log("iNow", "event=user_profile_open_chat_instant room_id=${roomId.take(8)}")
            return
        }
        viewModelScope.launch {
            chatRepository.getOrCreatePrivateRoom(targetUserId).onSuccess { room ->
                _uiState.update {
                    it.copy(
                        roomId = room.id,
                        navigateToChat = NavigateToChatData(roomId = room.id, title = room.name.ifBlank { it.name }),
                    )
                }
                log("iNow", "event=user_profile_open_chat_created room_id=${room.id.take(8)}")
            }.onFailure { error ->
                log("w", "event=user_profile_open_chat_failed error=${error.message}")
            }
        }
    }

    // Name and roomId come from a snapshot taken before the update; a null roomId becomes "".
    // Nothing suspends, so the navigation request is set synchronously.
    fun call(callType: String) {
        val state = _uiState.value
        _uiState.update {
            it.copy(
                navigateToCall = NavigateToCallData(
                    calleeId = targetUserId,
                    calleeName = state.name,
                    callType = callType,
                    roomId = state.roomId.orEmpty(),
                ),
            )
        }
        log("iNow", "event=user_profile_call call_type=$callType target_user_id_prefix=${targetUserId.take(8)}")
    }

    // Only AllOn counts as unmuted, so any other mute state sends "unmute" and becomes AllOn. The
    // state is read before launch and changes only after the repository succeeds, so two quick
    // taps send the same action twice.
    fun toggleMute() {
        val roomId = _uiState.value.roomId ?: return
        val isCurrentlyAll = _uiState.value.muteState == ChatMuteState.AllOn
        val action = if (isCurrentlyAll) "forever" else "unmute"
        val nextState = if (isCurrentlyAll) ChatMuteState.MutedForever else ChatMuteState.AllOn
        viewModelScope.launch {
            chatRepository.muteRoom(roomId, action).onSuccess {
                _uiState.update { it.copy(muteState = nextState) }
                log("iNow", "event=user_profile_mute_toggled room_id=${roomId.take(8)} duration=$action")
            }.onFailure { error ->
                log("w", "event=user_profile_mute_failed room_id=${roomId.take(8)} error=${error.message}")
            }
        }
    }

    fun selectMediaTab(tab: String) {
        sharedMediaTabs.selectTab(tab)
    }

    fun loadMoreMedia() {
        sharedMediaTabs.loadMore()
    }

    // If this message is already the player's source, it is only paused or resumed, with no
    // reload. A second tap while its file is loading is dropped by audioLoads.
    fun toggleAudioPlayback(message: Message) {
        val player = voicePlayer ?: return
        val context = appContext ?: return
        if (player.isActive(message.id)) {
            player.pauseOrResume()
            return
        }
        if (!audioLoads.add(message.id)) return
        viewModelScope.launch {
            try {
                val file = ensureLocalMediaCopy(context, chatRepository, message)
                if (file == null) {
                    _uiState.update { it.copy(mediaUnavailable = true) }
                    log("iNow", "event=user_profile_audio_unavailable message_id=${message.id.take(8)}")
                    return@launch
                }
                // Receipts are sent only for media from the other user. runCatching keeps a
                // receipt failure from stopping playback.
                if (message.senderId != currentUserId) {
                    runCatching { mediaReceiptSender?.markReceived(message.id) }
                }
                // Не перебиваем другое уже играющее сообщение.
                if (player.state.value.isPlaying && !player.isActive(message.id)) return@launch
                player.play(sourceId = message.id, url = Uri.fromFile(file).toString())
                log("iNow", "event=user_profile_audio_play message_id=${message.id.take(8)} bytes=${file.length()}")
            } finally {
                audioLoads.remove(message.id)
            }
        }
    }

    // Both the audio and document paths set this flag, and it stays true until the UI calls this.
    fun consumeMediaUnavailable() {
        _uiState.update { it.copy(mediaUnavailable = false) }
    }

    // Uses the same per-id guard as audio, through documentLoads. Instead of opening the file
    // here, it publishes the absolute path and the message's MIME type as documentToOpen for the
    // UI to handle.
    fun openDocument(message: Message) {
        val context = appContext ?: return
        if (!documentLoads.add(message.id)) return
        viewModelScope.launch {
            try {
                val file = ensureLocalMediaCopy(context, chatRepository, message)
                if (file == null) {
                    _uiState.update { it.copy(mediaUnavailable = true) }
                    log("iNow", "event=user_profile_document_unavailable message_id=${message.id.take(8)}")
                    return@launch
                }
                if (message.senderId != currentUserId) {
                    runCatching { mediaReceiptSender?.markReceived(message.id) }
                }
                _uiState.update {
                    it.copy(
                        documentToOpen = DocumentOpenRequest(
                            path = file.absolutePath,
                            mimeType = message.mediaMimeType,
                        ),
                    )
                }
                log("iNow", "event=user_profile_document_ready message_id=${message.id.take(8)} bytes=${file.length()}")
            } finally {
                documentLoads.remove(message.id)
            }
        }
    }

    fun consumeDocumentOpen() {
        _uiState.update { it.copy(documentToOpen = null) }
    }

    // Clears the one-shot chat request so the same navigation is not acted on again.
    fun onChatNavigated() {
        _uiState.update { it.copy(navigateToChat = null) }
    }

    // Clears the one-shot call request after the UI has navigated.
    fun onCallNavigated() {
        _uiState.update { it.copy(navigateToCall = null) }
    }

    override fun onCleared() {
        // runCatching keeps a failure in release from skipping super.onCleared.
        runCatching { voicePlayer?.release() }
        super.onCleared()
    }

    private companion object {
        /**
         * Used only in the user_profile_open log event.
         */
        const val BUILD_MARKER = "2026-08-02-user-profile-r1"
    }
}
