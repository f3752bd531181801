/*
 * Converts call signals to and from the JSON envelope of the signaling WebSocket, and decides
 * which signal types are logged. Building writes only nonempty fields, and parsing reads absent
 * fields as empty. So a signal whose type starts with call_ comes back unchanged after a round
 * trip.
 */
package ru.selnenor.call.core.util

import org.json.JSONObject
import ru.selnenor.call.core.model.CallSignal
import ru.selnenor.call.core.model.CallSignalTypes

/**
 * Парсинг WebSocket-сигнальных сообщений.
 * Envelope: { "type": "...", "payload": { ...call fields... } }.
 */
fun parseCallSignalMessage(text: String): CallSignal? {
    return try {
        val root = JSONObject(text)
        val type = root.optString("type", "")
        // A type without the call_ prefix yields null. A missing type reads as empty and is
        // rejected the same way.
        if (!type.startsWith("call_")) return null
        // A call type with no payload object is rejected rather than turned into an all-empty
        // signal.
        val payload = root.optJSONObject("payload") ?: return null
        CallSignal(
            type = type,
            callId = payload.optString("call_id", ""),
            callerId = payload.optString("caller_id", ""),
            calleeId = payload.optString("callee_id", ""),
            callerName = payload.optString("caller_name", ""),
            roomId = payload.optString("room_id", ""),
            callType = payload.optString("call_type", ""),
            sdp = payload.optString("sdp", ""),
            candidate = payload.optString("candidate", ""),
            reason = payload.optString("reason", ""),
        )
    } catch (_: Exception) {
        // Malformed JSON thrown by JSONObject(text) ends up here and is reported as null, like any
        // other unusable message.
        null
    }
}

/** Построение сигнального сообщения; пустые поля в payload не попадают. */
fun buildCallSignalMessage(signal: CallSignal): String {
    val payload = JSONObject().apply {
        // call_id is always written, even when empty, unlike the optional fields below.
        put("call_id", signal.callId)
        if (signal.callerId.isNotEmpty()) put("caller_id", signal.callerId)
        if (signal.calleeId.isNotEmpty()) put("callee_id", signal.calleeId)
        if (signal.callerName.isNotEmpty()) put("caller_name", signal.callerName)
        if (signal.roomId.isNotEmpty()) put("room_id", signal.roomId)
        if (signal.callType.isNotEmpty()) put("call_type", signal.callType)
        if (signal.sdp.isNotEmpty()) put("sdp", signal.sdp)
        if (signal.candidate.isNotEmpty()) put("candidate", signal.candidate)
        if (signal.reason.isNotEmpty()) put("reason", signal.reason)
    }
    return JSONObject().apply {
        put("type", signal.type)
        put("payload", payload)
    }.toString()
}

/** ICE-кандидаты не логируются, остальные сигналы — да. */
fun shouldLogCallSignal(type: String): Boolean =
    type != CallSignalTypes.ICE_CANDIDATE
