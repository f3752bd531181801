/*
 * Holds one immutable snapshot of the chat screen's body: the draft being composed, selection,
 * connectivity flags and per-item media, voice and translation status. Every field has a default,
 * so a no-argument instance describes an idle, empty chat, and the generated copy lets single
 * fields change while the rest carry over.
 */
package ru.selnenor.chat.ui.model

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.viewmodel.IncomingUploadInfo

/**
 * No check ties fields to each other, so editingMessage and isEditingMessage, or a key in both
 * mediaDownloadProgress and mediaDownloadFailed, can disagree unless the code building the state
 * keeps them aligned.
 */
data class ChatBodyState(
    val pendingAttachments: List<PendingChatAttachment> = emptyList(),
    val currentUserId: String = "",
    val roomType: String = "",
    val members: List<ChatMember> = emptyList(),
    val isLoading: Boolean = false,
    val isOffline: Boolean = false,
    val isSending: Boolean = false,
    val selectedMessageIds: Set<String> = emptySet(),
    val attachmentDraft: PendingChatAttachment? = null,
    val messageText: String = "",
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,
    val isEditingMessage: Boolean = false,
    val typingUsers: Set<String> = emptySet(),
    val inlineImagePreviewPaths: Map<String, String> = emptyMap(),
    val mediaDownloadProgress: Map<String, Int> = emptyMap(),
    val mediaUploadProgress: Map<String, Int> = emptyMap(),
    val mediaDownloadFailed: Set<String> = emptySet(),
    val locallyArchivedMediaIds: Set<String> = emptySet(),
    val incomingUploads: Map<String, IncomingUploadInfo> = emptyMap(),
    val voiceTranscribingIds: Set<String> = emptySet(),
    val translationsByMessageId: Map<String, String> = emptyMap(),
    val hiddenTranslationIds: Set<String> = emptySet(),
)
