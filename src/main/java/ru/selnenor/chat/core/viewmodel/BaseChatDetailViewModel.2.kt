package ru.selnenor.chat.core.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import ru.selnenor.chat.core.presence.ChatPresenceRegistry

abstract class BaseChatDetailViewModel(
    private val fetchActiveGroupCall: (suspend (String) -> ActiveGroupCallInfo?)? = null
) : ViewModel() {

    private val gson = Gson()

    protected var webSocket: WebSocket? = null

    fun refreshActiveGroupCallBanner(source: String) {
        // Without a resolver there is no banner to refresh
        val resolver = fetchActiveGroupCall ?: return
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            loadActiveGroupCallBanner(
                source = source,
                fetchActiveGroupCall = resolver
            )
        }
    }

    protected fun disconnectWebSocket() {
        webSocket?.let {
            ChatPresenceRegistry.unregisterSocket(it)
            // Code 1000 is the WebSocket normal-closure status; the socket is unregistered from
            // presence tracking first.
            it.close(1000, "ViewModel cleared")
        }
        // Clearing the field makes repeated calls no-ops.
        webSocket = null
    }

    /**
     * Send failures are only logged, never thrown to the caller.
     */
    private fun sendPresenceState(ws: WebSocket, active: Boolean) {
        try {
            val payload = mapOf("type" to "presence_state", "payload" to mapOf("active" to active))
            ws.send(gson.toJson(payload))
        } catch (e: Exception) {
            Log.w("BaseChatDetailVM", "sendPresenceState failed: ${e.message}")
        }
    }

    private suspend fun handleWebSocketMessage(text: String) {
        try {
            onWebSocketMessage(text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
