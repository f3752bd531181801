package ru.selnenor.chat.ui

import androidx.compose.ui.graphics.Color
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/** A plain light palette, so the conversation can be drawn without the app theme. */
internal val TestChatColors = ChatUiColors(
    primary = Color(0xFF2F6FEB),
    accent = Color(0xFF14A38B),
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F2F5),
    cardBg = Color(0xFFF7F8FA),
    dialogBg = Color.White,
    bubbleMine = Color(0xFFDCF3FF),
    bubbleOther = Color.White,
    bubbleTextMine = Color.Black,
    bubbleTextOther = Color.Black,
    textPrimary = Color(0xFF111111),
    textSecondary = Color(0xFF555555),
    textHint = Color(0xFF999999),
    gradientStart = Color(0xFF2F6FEB),
    timeMine = Color(0xFF777777),
    info = Color(0xFF2F6FEB),
    error = Color(0xFFD32F2F),
    online = Color(0xFF2E7D32),
    offline = Color(0xFF9E9E9E),
)

internal const val ME = "user-me"
internal const val PEER = "user-peer"
internal const val ROOM = "room-1"

/** A text message sent at a fixed moment, so day headers and times are stable. */
internal fun textMessage(id: String, content: String, senderId: String = PEER): Message = Message(
    id = id,
    roomId = ROOM,
    senderId = senderId,
    senderName = if (senderId == ME) "Я" else "Анна",
    content = content,
    status = "read",
    createdAt = "2024-05-17T10:15:00Z",
)

/** A photo message with a remote picture and a file name, and no text. */
internal fun photoMessage(id: String, fileName: String, senderId: String = PEER): Message = Message(
    id = id,
    roomId = ROOM,
    senderId = senderId,
    senderName = "Анна",
    content = "",
    mediaUrl = "/media/$id.jpg",
    mediaType = "image",
    mediaFileName = fileName,
    mediaMimeType = "image/jpeg",
    mediaFileSize = 120_000L,
    mediaWidth = 800,
    mediaHeight = 600,
    status = "read",
    createdAt = "2024-05-17T10:16:00Z",
)
