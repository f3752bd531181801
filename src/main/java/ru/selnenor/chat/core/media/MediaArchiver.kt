package ru.selnenor.chat.core.media

import java.io.File

/**
 * Архив скачанных медиа.
 *
 * [archive] сохраняет копию [sourceFile] и возвращает её путь/Uri или null.
 * [findArchived] ищет уже сохранённую копию по messageId и mediaKind.
 */
interface MediaArchiver {
    /**
     * [mediaKind] — вид медиа внутри сообщения; вместе с messageId служит ключом дедупа,
     * чтобы разные медиа одного сообщения архивировались отдельно.
     */
    fun archive(
        messageId: String,
        sourceFile: File,
        displayName: String?,
        mimeType: String?,
        mediaKind: String,
    ): String?

    /** Возвращает путь к уже заархивированной копии или null. */
    fun findArchived(
        messageId: String,
        mediaKind: String,
    ): String?

    /** Ничего не архивирует. */
    object Noop : MediaArchiver {
        // Always returns null, so callers have to handle the not-archived result.
        override fun archive(
            messageId: String,
            sourceFile: File,
            displayName: String?,
            mimeType: String?,
            mediaKind: String,
        ): String? = null

        // Never finds a copy, so every lookup behaves as if nothing was archived.
        override fun findArchived(
            messageId: String,
            mediaKind: String,
        ): String? = null
    }
}
