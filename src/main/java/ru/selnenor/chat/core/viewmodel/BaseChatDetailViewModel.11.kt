package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket
import ru.selnenor.chat.core.media.MediaSizeLimits
import ru.selnenor.chat.core.media.prepareChatMediaMetadata
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.util.applyMentionToText

// This file shows part 11 of 17 of the class BaseChatDetailViewModel. This part holds the
// typing indicator, the mention and attachment composer state, and the sending of staged
// attachments. Members used here but declared in other parts:
//   protected fun logBase(level: String, message: String)
//   fun sendAttachmentComposerSingle(entry: ComposerEntry, caption: String, roomId: String, silent: Boolean)
//   private fun sendAttachmentComposerGroup(entries: List<ComposerEntry>, caption: String, roomId: String)
//   private class ComposerEntry
abstract class BaseChatDetailViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    private val gson = Gson()
    private val typingUsersClear = mutableMapOf<String, Long>() // userId -> clearAt epoch ms
    /**
     * Insertion order is the order items were picked. Sending reads entries in this order.
     */
    private val composerPrepared = LinkedHashMap<String, ComposerEntry>()

    internal var webSocket: WebSocket? = null
    private var lastTypingEventTime = 0L
    internal val appContext: Context?

    fun broadcastTyping(isTyping: Boolean) {
        if (!isTyping) {
            // A stop sends nothing. It only resets the throttle, so the next start goes out at
            // once.
            lastTypingEventTime = 0L
            return
        }
        val now = System.currentTimeMillis()
        // Starts are throttled to one frame per 2500 ms. A start at 1000 ms sends, one at 3000 ms
        // is dropped, and one at 3600 ms sends.
        if (now - lastTypingEventTime < 2500L) return
        lastTypingEventTime = now
        val ws = webSocket ?: return
        // No room id means no frame, but the throttle time has already been updated above.
        val roomId = _uiState.value.roomId.ifEmpty { return }
        try {
            ws.send(gson.toJson(mapOf("type" to "typing", "payload" to mapOf("room_id" to roomId))))
        } catch (e: Exception) {
            Log.w("BaseChatDetailVM", "broadcastTyping send failed: ${e.message}")
        }
    }

    fun setTypingUser(userId: String, userName: String, isTyping: Boolean) {
        if (userId.isEmpty()) return
        val state = _uiState.value
        if (userId == state.currentUserId) return
        // Add the user and reset their auto-clear timer
        typingUsersClear[userId] = System.currentTimeMillis() + 4000L
        if (userId !in state.typingUsers) {
            _uiState.value = state.copy(typingUsers = state.typingUsers + userId)
        }
    }

    open fun applyMention(member: ChatMember) {
        val state = _uiState.value
        _uiState.value = state.copy(messageText = state.messageText.applyMentionToText(member))
    }

    protected open fun isPremiumForMediaLimits(): Boolean = _uiState.value.isPremium

    open fun addToAttachmentComposer(uris: List<Uri>) {
        val context = appContext ?: return
        if (uris.isEmpty()) return
        val roomId = _uiState.value.roomId
        logBase("iNow", "event=chat_attachment_composer_add_start room_id=$roomId count=${uris.size}")
        val newEntries = mutableListOf<Pair<String, ComposerEntry>>()
        for (uri in uris) {
            val metadata = try {
                prepareChatMediaMetadata(context, uri)
            } catch (e: Exception) {
                logBase(
                    "e",
                    "event=chat_attachment_composer_metadata_failed type=${e.javaClass.simpleName} message=${e.message}"
                )
                // A URI whose metadata fails is skipped alone. The other URIs are still staged.
                continue
            }
            val isPremium = isPremiumForMediaLimits()
            val limit = MediaSizeLimits.maxBytesFor(metadata.mediaType, isPremium)
            if (metadata.fileSize > limit) {
                logBase(
                    "iNow",
                    "event=chat_attachment_composer_rejected_too_large room_id=$roomId " +
                        "media_type=${metadata.mediaType} file_size=${metadata.fileSize} limit=$limit is_premium=$isPremium"
                )
                // Each oversized file overwrites this error, so only the last rejection is shown.
                _uiState.value = _uiState.value.copy(
                    attachmentError = ChatDetailNotice.FileTooLarge(
                        maxMb = limit / 1_048_576,
                        mediaType = metadata.mediaType,
                        isPremium = isPremium
                    )
                )
                continue
            }
            val localId = "composer-${UUID.randomUUID()}"
            // Preview, blur hash and file copy all start at once on IO, before the item is shown.
            val previewDeferred = viewModelScope.async(Dispatchers.IO) {
                buildPreview(context, uri, metadata)
            }
            val blurHashDeferred = viewModelScope.async(Dispatchers.IO) {
                computeBlurHash(context, uri, metadata)
            }
            val self = this
            val fileDeferred = viewModelScope.async(Dispatchers.IO) {
                saveFile(context, uri, metadata, self, localId)
            }
            val entry = ComposerEntry(metadata, previewDeferred, fileDeferred, blurHashDeferred)
            composerPrepared[localId] = entry
            newEntries += localId to entry
            // Stage the item in the composer right away
            _uiState.value = _uiState.value.copy(
                attachmentComposerItems = _uiState.value.attachmentComposerItems + PendingChatAttachment(
                    localId = localId,
                    mediaType = metadata.mediaType,
                    previewBytes = null,
                    displayName = metadata.displayName,
                    fileSize = metadata.fileSize,
                    formattedSize = ""
                )
            )
            logBase("iNow", "event=chat_attachment_composer_item_staged local_id=$localId media_type=${metadata.mediaType} file_size=${metadata.fileSize}")
        }
        // Finish preparing each staged entry in the background
        for ((localId, entry) in newEntries) {
            viewModelScope.launch {
                attachComposerEntry(entry, this@BaseChatDetailViewModel, localId)
            }
        }
    }

    open fun setAttachmentComposerCaption(text: String) {
        _uiState.value = _uiState.value.copy(attachmentComposerCaption = text)
    }

    open fun dismissAttachmentError() {
        if (_uiState.value.attachmentError != null) {
            _uiState.value = _uiState.value.copy(attachmentError = null)
        }
    }

    open fun removeAttachmentComposerItem(localId: String) {
        // The item leaves the staged list even when no prepared entry matches the id.
        val entry = composerPrepared.remove(localId)
        if (entry != null) {
            entry.previewDeferred.cancel()
            entry.fileDeferred.cancel()
            viewModelScope.launch(Dispatchers.IO) {
                cleanupComposerEntry(entry)
            }
        }
        // remove item from staged list
        _uiState.value = _uiState.value.copy(
            attachmentComposerItems = _uiState.value.attachmentComposerItems.filterNot { it.localId == localId }
        )
        logBase("i", "event=chat_attachment_composer_item_removed local_id=$localId")
    }

    open fun clearAttachmentComposer() {
        // Copy the entries before clearing, so background cleanup still gets them.
        val entries = composerPrepared.values.toList()
        composerPrepared.clear()
        entries.forEach {
            it.previewDeferred.cancel()
            it.fileDeferred.cancel()
        }
        viewModelScope.launch(Dispatchers.IO) {
            clearComposerEntries(entries)
        }
        _uiState.value = _uiState.value.copy(attachmentComposerItems = emptyList(), attachmentComposerCaption = "")
    }

    open fun sendAttachmentComposer(silent: Boolean = false) {
        val entries = composerPrepared.entries.toList()
        if (entries.isEmpty()) return
        val caption = _uiState.value.attachmentComposerCaption
        val roomId = _uiState.value.roomId
        logBase("iNow", "event=chat_attachment_composer_send_start room_id=$roomId count=${entries.size} caption_length=${caption.length} silent=$silent")
        val toSend = entries.map { it.value }
        // The map and UI are cleared before sending. A repeated tap finds no entries and returns
        // at the empty check.
        composerPrepared.clear()
        _uiState.value = _uiState.value.copy(attachmentComposerItems = emptyList(), attachmentComposerCaption = "")
        // One item goes by the single path, which alone takes the silent flag. Two or more go as a
        // group.
        if (toSend.size == 1) {
            sendAttachmentComposerSingle(toSend.single(), caption, roomId, silent)
        } else {
            sendAttachmentComposerGroup(toSend, caption, roomId)
        }
    }

}
