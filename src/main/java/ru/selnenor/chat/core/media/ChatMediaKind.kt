package ru.selnenor.chat.core.media

/**
 * What a chat attachment shows as in the viewer and the gallery: a still [Image] or a playable
 * [Video]. Voice notes and documents have no kind (see resolveChatMediaKind).
 */
enum class ChatMediaKind {
    Image,
    Video,
}
