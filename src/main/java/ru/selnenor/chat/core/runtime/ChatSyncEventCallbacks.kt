/*
 * Bundles handlers for chat sync events into one holder of function properties, each defaulting to
 * a no-op, so a caller passes only the handlers it needs as named arguments. Most handlers receive
 * the raw JSON payload, while a few take already-extracted values instead, such as a string with a
 * nullable list, a nullable integer or a boolean and long.
 */
package ru.selnenor.chat.core.runtime

import com.google.gson.JsonElement
import ru.selnenor.chat.core.model.Message

/**
 * Every handler except onSubscriptionChanged is a suspend function, so it must be invoked from a
 * coroutine, whereas onSubscriptionChanged can be called from plain code. A handler left at its
 * default does nothing, so that event is dropped without error.
 */
class ChatSyncEventCallbacks(
    val onSubscriptionChanged: (JsonElement) -> Unit = {},
    val onEmojiStatusChanged: suspend (JsonElement) -> Unit = {},
    val onFolderUpdated: suspend (JsonElement) -> Unit = {},
    val onFolderDeleted: suspend (JsonElement) -> Unit = {},
    val onFoldersReordered: suspend (JsonElement) -> Unit = {},
    val onRoomAllowedReactionsChanged: suspend (String, List<String>?) -> Unit = { _, _ -> },
    val onRoomAutoDeleteChanged: suspend (String, Int?) -> Unit = { _, _ -> },
    val onVoiceTranscribed: suspend (String, String) -> Unit = { _, _ -> },
    val onMessageTranslated: suspend (String, String, String, String?) -> Unit = { _, _, _, _ -> },
    val onScheduledMessageAdded: suspend (JsonElement) -> Unit = {},
    val onScheduledMessageUpdated: suspend (JsonElement) -> Unit = {},
    val onScheduledMessageCancelled: suspend (JsonElement) -> Unit = {},
    val onReadReceiptVisibilityChanged: suspend (String, Boolean, Long) -> Unit = { _, _, _ -> },
    val onWallpaperChanged: suspend (JsonElement) -> Unit = {},
    val onSelfReadAdvanced: suspend (String) -> Unit = {},
    val onMissedCallMessage: suspend (Message) -> Unit = {},
    /** A family event (`child_linked`), with its payload. */
    val onFamilyEvent: suspend (JsonElement) -> Unit = {},
    /** A device event (`session_revoked`), with its payload. */
    val onDeviceEvent: suspend (JsonElement) -> Unit = {},
)
