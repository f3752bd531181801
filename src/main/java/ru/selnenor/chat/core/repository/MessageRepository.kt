package ru.selnenor.chat.core.repository

/**
 * Older name of [ChatRepository] that callers still use for its constants, such as
 * `MessageRepository.TAIL_CAP_MESSAGES`.
 */
typealias MessageRepository = ChatRepository
