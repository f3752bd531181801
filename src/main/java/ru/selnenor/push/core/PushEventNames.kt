/*
 * Defines push-transport event names as compile-time string constants, grouped by stage:
 * registration, transport choice, receipt and notifications, probes, WS push, group calls,
 * provider switching, media re-upload and signaling reconnect. Every value is distinct, so each
 * name identifies one event.
 */
package ru.selnenor.push.core

/**
 * Каталог имён событий push-транспорта.
 */
object PushEventNames {
    // onboarding / registration
    const val ONBOARDING_STARTED = "push_onboarding_started"
    /**
     * Each const val string is inlined into callers at compile time, so a changed value only
     * reaches code rebuilt against this object.
     */
    const val REGISTRATION_STARTED = "push_registration_started"
    const val REGISTRATION_SUCCEEDED = "push_registration_succeeded"
    const val REGISTRATION_FAILED = "push_registration_failed"
    const val PROVIDER_AUTH_REQUIRED = "push_provider_auth_required"

    // transport selection / health
    const val TRANSPORT_DETECTED = "push_transport_detected"
    const val TRANSPORT_SELECTED = "push_transport_selected"
    const val TRANSPORT_DOWNGRADE = "push_transport_downgrade"

    // receive / dedupe / notifications
    const val PUSH_RECEIVED = "push_received"
    const val PUSH_PARSE_FAILED = "push_parse_failed"
    /**
     * Chat receipt names start with chat_push_, while the chat actions below start with
     * push_chat_, so a search on one pattern misses the other.
     */
    const val CHAT_PUSH_RECEIVED = "chat_push_received"
    const val CHAT_PUSH_IGNORED = "chat_push_ignored"
    const val CALL_PUSH_RECEIVED = "call_push_received"
    const val CALL_PUSH_CANCELLED = "call_push_cancelled"
    const val CALL_PUSH_STALE_DROPPED = "call_push_stale_dropped"
    const val CALL_WAKE_STARTED = "call_wake_started"
    const val CALL_RING_FGS_FAILED = "call_ring_fgs_failed"
    const val DEDUPE_HIT = "push_dedupe_hit"
    /**
     * This name has none of the push_, chat_ or call_ prefixes that the rest of this group uses.
     */
    const val NOTIFICATION_POSTED = "notification_posted"
    const val CHAT_MARK_READ = "push_chat_mark_read"
    const val CHAT_REPLY = "push_chat_reply"
    const val CHAT_NOTIFICATION_CANCELLED = "push_chat_notification_cancelled"

    // probe
    const val PROBE_REQUESTED = "push_probe_requested"
    const val PROBE_RECEIVED = "push_probe_received"
    const val PROBE_TIMEOUT = "push_probe_timeout"

    // WS-push transport
    const val WS_PUSH_CONNECTED = "ws_push_connected"
    const val WS_PUSH_MESSAGE = "ws_push_message"
    const val WS_PUSH_DISCONNECTED = "ws_push_disconnected"
    const val WS_PUSH_FGS_STARTED = "ws_push_fgs_started"
    const val WS_PUSH_FGS_START_FAILED = "ws_push_fgs_start_failed"
    const val WS_PUSH_FGS_STOPPED = "ws_push_fgs_stopped"

    // group call push
    const val GROUP_CALL_PUSH_RECEIVED = "group_call_push_received"
    /**
     * Group-call names mirror the one-to-one call ones but add busy, ignored and foreground-screen
     * cases, with no wake or ring counterparts.
     */
    const val GROUP_CALL_PUSH_STALE_DROPPED = "group_call_push_stale_dropped"
    const val GROUP_CALL_PUSH_BUSY = "group_call_push_busy"
    const val GROUP_CALL_PUSH_IGNORED = "group_call_push_ignored"
    const val GROUP_CALL_PUSH_CANCELLED = "group_call_push_cancelled"
    const val GROUP_CALL_PUSH_FOREGROUND_SCREEN = "group_call_push_foreground_screen"

    // provider switching
    const val PROVIDER_SWITCHED = "push_provider_switched"
    const val ENDPOINT_ROTATED = "push_endpoint_rotated"

    // media re-upload push
    const val MEDIA_REUPLOAD_PUSH = "media_reupload_push"

    // signaling reconnect
    const val SIGNALING_RECONNECT_STARTED = "signaling_reconnect_started"
}
