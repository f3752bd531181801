/*
 * Parses push JSON into a PushEnvelope: the top-level title, message and priority, plus optional
 * typed payloads, each read from its own key under "extras". A missing extras object, a missing
 * key or a value that is not an object leaves that payload null. The media reupload, probe and
 * group call parsers also return null when a required id is blank. String fields go through
 * optNullableString, so absent, JSON null and blank values all become null, and the defaults are
 * set here or in PushNotificationOrchestrator.
 */
package ru.selnenor.push.core

import org.json.JSONObject

object PushPayloadParser {
    /**
     * JSONObject(String) throws JSONException on malformed text, and the exception reaches the
     * caller.
     */
    fun parse(jsonText: String): PushEnvelope = parse(JSONObject(jsonText))

    fun parse(json: JSONObject): PushEnvelope {
        // optJSONObject gives null when extras is absent or not an object, and the ?. chains then
        // leave every payload null.
        val extras = json.optJSONObject("extras")
        // isNull is true for both a missing key and JSON null, so either gives "Уведомление" or
        // ""; a present but blank title stays blank. Priority falls back to 5.
        return PushEnvelope(
            title = if (json.isNull("title")) "Уведомление" else json.optString("title"),
            message = if (json.isNull("message")) "" else json.optString("message"),
            priority = json.optInt("priority", 5),
            system = extras?.optJSONObject("selnenor")?.let(::parseSystemPayload),
            chat = extras?.optJSONObject("selnenor_chat")?.let(::parseChatPayload),
            call = extras?.optJSONObject("selnenor_call")?.let(::parseCallPayload),
            groupCall = extras?.optJSONObject("selnenor_group_call")?.let(::parseGroupCallPayload),
            probe = extras?.optJSONObject("selnenor_probe")?.let(::parseProbePayload),
            mediaReupload = extras?.optJSONObject("selnenor_media_reupload")?.let(::parseMediaReuploadPayload)
        )
    }

    /**
     * A blank message_id gives null, so envelope.mediaReupload is either absent or carries a real id.
     */
    private fun parseMediaReuploadPayload(json: JSONObject): MediaReuploadPushPayload? {
        val messageId = json.optNullableString("message_id").orEmpty()
        if (messageId.isBlank()) return null
        return MediaReuploadPushPayload(messageId = messageId)
    }

    private fun parseProbePayload(json: JSONObject): ProbePushPayload? {
        // A blank probe_id drops the payload, and sent_at falls back to 0 when absent.
        val probeId = json.optNullableString("probe_id").orEmpty()
        if (probeId.isBlank()) return null
        return ProbePushPayload(
            probeId = probeId,
            sentAtMs = json.optLong("sent_at", 0L)
        )
    }

    private fun parseSystemPayload(json: JSONObject): SystemPushPayload {
        // The wire text is kept as rawType next to whatever fromWireName maps it to.
        val typeName = json.optNullableString("type")
        // The keys device_id and user_id fill targetDeviceId and targetUserId.
        return SystemPushPayload(
            type = PushSystemType.fromWireName(typeName),
            rawType = typeName,
            childId = json.optNullableString("child_id"),
            childName = json.optNullableString("child_name"),
            requestId = json.optNullableString("request_id"),
            initiatorId = json.optNullableString("initiator_id"),
            initiatorName = json.optNullableString("initiator_name"),
            initiatorUsername = json.optNullableString("initiator_username"),
            targetDisplayName = json.optNullableString("target_display_name"),
            targetUsername = json.optNullableString("target_username"),
            targetDeviceId = json.optNullableString("device_id"),
            targetUserId = json.optNullableString("user_id")
        )
    }

    private fun parseChatPayload(json: JSONObject): ChatPushPayload {
        // silent and is_group default to false when absent.
        return ChatPushPayload(
            senderId = json.optNullableString("sender_id"),
            messageId = json.optNullableString("message_id"),
            roomId = json.optNullableString("room_id"),
            roomName = json.optNullableString("room_name"),
            silent = json.optBoolean("silent", false),
            senderName = json.optNullableString("sender_name"),
            isGroup = json.optBoolean("is_group", false)
        )
    }

    private fun parseCallPayload(json: JSONObject): CallPushPayload {
        // callId becomes "" rather than null, callerName defaults to "Звонок", and a missing or
        // blank call_type becomes "audio".
        return CallPushPayload(
            callId = json.optNullableString("call_id").orEmpty(),
            callerId = json.optNullableString("caller_id"),
            callerName = json.optNullableString("caller_name") ?: "Звонок",
            callType = json.optString("call_type", "audio").ifBlank { "audio" },
            roomId = json.optNullableString("room_id"),
            calleeId = json.optNullableString("callee_id"),
            action = json.optString("action", ""),
            reason = json.optString("reason", ""),
            pending = json.optBoolean("pending", false),
            sentAtMs = json.optLong("sent_at", 0L)
        )
    }

    private fun parseGroupCallPayload(json: JSONObject): GroupCallPushPayload? {
        val callId = json.optNullableString("call_id").orEmpty()
        val roomId = json.optNullableString("room_id").orEmpty()
        // A group call without a call id or room id is dropped, so planGroupCallDelivery only sees
        // non-blank ids.
        if (callId.isBlank() || roomId.isBlank()) {
            return null
        }
        // roomTitle and startedByName become "" rather than null, which lets the orchestrator's
        // ifBlank defaults apply.
        return GroupCallPushPayload(
            callId = callId,
            roomId = roomId,
            roomTitle = json.optNullableString("room_title").orEmpty(),
            callType = json.optString("call_type", "audio").ifBlank { "audio" },
            startedById = json.optNullableString("started_by"),
            startedByName = json.optNullableString("started_by_name").orEmpty(),
            action = json.optString("action", ""),
            sentAtMs = json.optLong("sent_at", 0L)
        )
    }

}
