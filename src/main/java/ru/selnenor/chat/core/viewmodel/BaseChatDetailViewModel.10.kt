package ru.selnenor.chat.core.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.UploadProgressEvent

// Base ViewModel для экранов чата

abstract class BaseChatDetailViewModel : ViewModel() {

    // UI состояние
    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    private val typingUsersClear = mutableMapOf<String, Long>()
    private val dismissedUploadClientIds = mutableSetOf<String>()

    protected abstract suspend fun commitEditMessageAsync(original: Message, newContent: String)

    open fun commitEditMessage() {
        val original = _uiState.value.editingMessage ?: return
        val newContent = _uiState.value.messageText.trim()
        // Empty or unchanged text ends editing instead of committing.
        if (newContent.isEmpty() || newContent == original.content) {
            cancelEditMessage()
            return
        }
        viewModelScope.launch {
            commitEditMessageAsync(original, newContent)
        }
    }

    protected fun applyMessageEditedLocally(edited: Message) {
        val current = _uiState.value
        val index = current.messages.indexOfFirst { it.id == edited.id }
        if (index < 0) return
        val old = current.messages[index]
        // Если в отредактированном сообщении нет reply_to — сохраняем локальную цитату.
        val merged =
            if (edited.replyTo == null && old.replyTo != null) {
                edited.copy(replyTo = old.replyTo)
            } else {
                edited
            }
        val updated = current.messages.toMutableList()
        updated[index] = merged
        _uiState.value = _uiState.value.copy(messages = updated)
    }

    fun showContextMenu(message: Message) {
        _uiState.value = _uiState.value.copy(contextMenuMessage = message)
    }

    fun hideContextMenu() {
        _uiState.value = _uiState.value.copy(contextMenuMessage = null)
    }

    fun showDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = true)
    }

    fun hideDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
    }

    open fun deleteContextMessage(forAll: Boolean) {
        val contextMessage = _uiState.value.contextMenuMessage ?: return
        // A message without an id returns early, leaving the menu and dialog as they are.
        val messageId = contextMessage.id ?: return
        deleteMessage(messageId, forAll)
        hideContextMenu()
        hideDeleteDialog()
    }

    @Volatile
    private var readReceiptsHiddenByPeer = false

    internal fun applyReadReceiptVisibilityLocal(hidden: Boolean, lastReadSeq: Long) {
        readReceiptsHiddenByPeer = hidden
        val me = _uiState.value.currentUserId
        // Without a current user id, only the flag is stored and no message changes.
        if (me.isNullOrEmpty()) return
        var changed = 0
        _uiState.update { state ->
            val updatedMessages = state.messages.map { msg ->
                when {
                    msg.senderId != me -> msg
                    // Hiding downgrades every own "read" message to "delivered", whatever its seq.
                    hidden -> {
                        if (msg.status == "read") {
                            changed++
                            msg.copy(status = "delivered")
                        } else {
                            msg
                        }
                    }
                    // Only own "delivered" messages with seq from 1 to lastReadSeq become "read".
                    // For example, lastReadSeq = 5 promotes seq 1–5, while seq 0 or lastReadSeq =
                    // 0 promotes nothing.
                    msg.status == "delivered" && (msg.seq in 1..lastReadSeq) -> {
                        changed++
                        msg.copy(status = "read")
                    }
                    else -> msg
                }
            }
            if (changed > 0) state.copy(messages = updatedMessages) else state
        }
        Log.i("STATUS_MONO", "event=read_receipt_visibility_ui_patched hidden=$hidden last_read_seq=$lastReadSeq changed=$changed")
    }

    internal fun pruneStaleIncomingUploads() {
        val now = System.currentTimeMillis()
        val staleTtlMs = 30_000L
        val state = _uiState.value
        val current = state.incomingUploads
        if (current.isEmpty()) return
        // An entry is stale when updatedAt <= now − 30000. For example, an entry updated at 100000
        // is pruned from now = 130000 on.
        val stale = current.entries.filter { (_, info) ->
            info.updatedAt <= now - staleTtlMs
        }.map { it.key }.toSet()
        if (stale.isEmpty()) return
        _uiState.value = state.copy(
            incomingUploads = current - stale
        )
        logBase(
            "i",
            "event=incoming_upload_pruned count=${stale.size} ids=${stale.joinToString(",") { it.take(8) }}"
        )
    }

    internal fun pruneExpiredTypingUsers() {
        val now = System.currentTimeMillis()
        // The map values are expiry times, so a user is dropped once the stored time is at or
        // before now.
        val expired = typingUsersClear.filterValues { it <= now }.keys.toSet()
        if (expired.isEmpty()) return
        typingUsersClear.keys.removeAll(expired)
        val cur = _uiState.value
        val nextSet = cur.typingUsers - expired
        // State is written only when the visible typing set actually shrank.
        if (nextSet.size != cur.typingUsers.size) {
            _uiState.value = cur.copy(typingUsers = nextSet)
        }
    }

    fun applyIncomingUploadProgress(event: UploadProgressEvent) {
        if (event.clientId.isEmpty()) return

        // Cancellation is checked before the dismissed set, so a cancel always removes the entry
        // and marks the id dismissed.
        if (event.status == "cancelled") {
            removeIncomingUpload(event.clientId)
            return
        }

        if (dismissedUploadClientIds.contains(event.clientId)) {
            logBase(
                "info",
                "event=incoming_upload_dismissed_skip client_id=${event.clientId.take(8)} pct=${event.percent} status=${event.status}"
            )
            return
        }

        logBase(
            "info",
            "event=incoming_upload_apply client_id=${event.clientId.take(8)} pct=${event.percent} status=${event.status} media_type=${event.mediaType ?: ""}"
        )

        val existing = _uiState.value.incomingUploads[event.clientId]
        val hasRealMessage = existing?.hasRealMessage == true

        // A "done" event only removes the placeholder once the real message is known to be in the
        // timeline. Otherwise it is stored like any other progress.
        if (event.status == "done" && hasRealMessage) {
            // Сообщение уже в timeline — не оставляем вечный 100% плейсхолдер.
            removeIncomingUpload(event.clientId)
            return
        }

        // hasRealMessage keeps an earlier value when one exists, so the message list is scanned
        // only for the first event of a client id.
        val nextInfo = IncomingUploadInfo(
            clientId = event.clientId,
            senderId = event.senderId.orEmpty(),
            senderName = event.senderName,
            fileName = event.fileName,
            mediaType = event.mediaType,
            fileSize = event.fileSize,
            sentBytes = event.sentBytes,
            percent = event.percent.coerceIn(0, 100),
            status = event.status,
            updatedAt = System.currentTimeMillis(),
            hasRealMessage = existing?.hasRealMessage
                ?: _uiState.value.messages.any { it.clientId == event.clientId }
        )

        _uiState.value = _uiState.value.copy(
            incomingUploads = _uiState.value.incomingUploads + (event.clientId to nextInfo)
        )
    }

    fun removeIncomingUpload(clientId: String) {
        if (clientId.isEmpty()) return
        // The id is recorded as dismissed before the presence check, so later progress events for
        // it are skipped even if no placeholder was ever shown. Nothing here clears this set.
        dismissedUploadClientIds.add(clientId)
        val cur = _uiState.value
        val wasPresent = cur.incomingUploads.containsKey(clientId)
        logBase(
            "info",
            "event=incoming_upload_remove client_id=${clientId.take(8)} was_present=$wasPresent"
        )
        if (!wasPresent) return
        _uiState.value = cur.copy(
            incomingUploads = cur.incomingUploads - clientId
        )
    }

}
