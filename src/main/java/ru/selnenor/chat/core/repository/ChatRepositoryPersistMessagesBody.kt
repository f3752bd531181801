package ru.selnenor.chat.core.repository

import kotlin.jvm.internal.Ref
import ru.selnenor.chat.core.model.Message

/**
 * Persists a batch of messages together with their attachments, reactions and
 * translations, counts the messages stored with an attachment and tracks the
 * newest message, which is then written as the chat's last message.
 *
 * The running values are passed in as [Ref.IntRef] / [Ref.LongRef] /
 * [Ref.ObjectRef] so the caller keeps them.
 */
internal suspend fun ChatRepository.persistMessagesBody(
    msgs: List<Message>,
    withMedia: Ref.IntRef,
    latestMs: Ref.LongRef,
    latest: Ref.ObjectRef<Message?>,
    chatId: String,
) {
    msgs.forEach { msg ->
        val att = msg.toAttachmentEntity(0L)
        // Stored messages are marked as read (read state 1).
        val entity = msg.toEntity(readState = 1)
        if (att != null) {
            writer.upsertMessageWithAttachments(entity, listOf(att))
            withMedia.element++
        } else {
            writer.upsertMessage(entity)
        }
        msg.reactions?.let { reactions ->
            writer.replaceReactions(msg.id, reactions.map { it.toEntity(0L) })
        }
        msg.translation?.let { t ->
            writer.upsertTranslation(
                messageId = msg.id,
                targetLang = t.targetLang,
                text = t.text,
                sourceLang = t.sourceLang,
            )
        }
        val msgMs = parseIsoOrNowMs(msg.createdAt)
        // Strict comparison: of messages with equal timestamps the first in list order is kept.
        // Since latestMs persists with the caller, a message only replaces one tracked earlier if
        // it is newer.
        if (msgMs > latestMs.element) {
            latestMs.element = msgMs
            latest.element = msg
        }
    }
    // Runs whenever latest is set, including from an earlier call; with an empty list and null
    // latest, nothing is written.
    latest.element?.let { last ->
        // Short preview text for the chat list.
        val preview = when {
            // Polls, checklists, geo and calls always get a prefix, with a label when the content
            // is blank.
            last.mediaType == "poll" -> "\uD83D\uDCCA " + last.content.ifBlank { "Опрос" }
            last.mediaType == "checklist" -> "\u2611\uFE0F " + last.content.ifBlank { "Список" }
            last.mediaType == "geo" -> "\uD83D\uDCCD " + last.content.ifBlank { "Геопозиция" }
            last.mediaType == "call" -> "\uD83D\uDCDE " + last.content.ifBlank { "Звонок" }
            // Checked before image and video, so captioned media preview their text.
            last.content.isNotBlank() -> last.content
            last.mediaType == "image" -> "Фото"
            last.mediaType == "video" -> if (last.isRound) "\uD83D\uDCF9 Видео-сообщение" else "Видео"
            !last.mediaUrl.isNullOrBlank() -> "Файл"
            !last.mediaFileName.isNullOrBlank() -> "Файл"
            else -> ""
        }
        writer.applyLastMessage(
            chatId,
            last.id,
            latestMs.element,
            preview.take(200),
            last.senderId,
            last.senderName,
        )
    }
}
