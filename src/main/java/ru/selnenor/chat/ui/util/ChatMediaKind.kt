/*
 * Media types a chat message can carry: image, video or voice.
 */
package ru.selnenor.chat.ui.util

enum class ChatMediaKind {
    Image,
    Video,
    Voice,
}
