package ru.selnenor

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a chat deep link (`https://messenger.example/chat/<roomId>` or `selnenor://chat/<roomId>`,
 * optional `title` query) until the signed-in shell opens it. The link survives for the process
 * only; [consumePendingChat] clears it once the chat has been opened.
 */
object NavigationHolder {

    /** A chat to open: room id and the title from the link (blank when the link had none). */
    data class PendingChat(val roomId: String, val title: String)

    private val _pendingChat = MutableStateFlow<PendingChat?>(null)

    /** The chat waiting to be opened, or null. */
    val pendingChat: StateFlow<PendingChat?> = _pendingChat.asStateFlow()

    /**
     * Parses [data] and, when it is a chat link, stores it as the pending chat. Any other uri
     * (including the login link and null) leaves the current value untouched.
     */
    fun processPendingChatLink(context: Context, data: Uri?) {
        val link = parseChatLink(data) ?: return
        Log.i(TAG, "event=navigation_chat_link_pending package=${context.packageName} room_len=${link.roomId.length}")
        _pendingChat.value = link
    }

    /** Clears the pending chat after it has been opened. */
    fun consumePendingChat() {
        _pendingChat.value = null
    }

    /** Returns the chat a uri points to, or null when it is not a chat link. */
    fun parseChatLink(data: Uri?): PendingChat? {
        data ?: return null
        val segments = data.pathSegments.orEmpty()
        val roomId = when {
            // https://messenger.example/chat/<roomId>
            data.scheme == "https" && data.host == HOST && segments.size == 2 && segments[0] == "chat" -> segments[1]
            // selnenor://chat/<roomId>
            data.scheme == SCHEME && data.host == "chat" && segments.size == 1 -> segments[0]
            else -> null
        }
        if (roomId.isNullOrBlank()) return null
        return PendingChat(roomId = roomId, title = data.getQueryParameter("title").orEmpty())
    }

    private const val TAG = "NavigationHolder"
    private const val HOST = "messenger.example"
    private const val SCHEME = "selnenor"
}
