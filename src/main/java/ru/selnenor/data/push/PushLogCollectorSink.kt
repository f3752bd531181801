/*
 * Adapts push-core log events to the app's LogCollector, formatting each one with
 * formatPushLogMessage. For info events it decides whether the line also goes down the server-sync
 * path (iNow with "Y"). Warnings always take the w call with "Y".
 */
package ru.selnenor.data.push

import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.formatPushLogMessage

internal class PushLogCollectorSink(
    private val tag: String,
    private val delegate: LogCollector,
) : PushLogSink {
    override fun info(event: String, fields: Map<String, String?>) {
        val message = formatPushLogMessage(event, fields)
        // Events chosen by shouldSyncToServer use iNow with "Y"; all other info events use plain
        // i.
        if (shouldSyncToServer(event, fields)) {
            delegate.iNow(tag, message, "Y")
        } else {
            delegate.i(tag, message)
        }
    }

    override fun warn(event: String, fields: Map<String, String?>) {
        delegate.w(tag, formatPushLogMessage(event, fields), "Y")
    }

    /**
     * Checks run in this order: any group_call_push event; then notification_posted whose kind is
     * call or missed_call or starts with group_call (a missing kind becomes empty and fails); then
     * the fixed set and the rustore_ and push_transport_switch prefixes. Example:
     * notification_posted with kind=chat matches none of these, so it returns false.
     */
    private fun shouldSyncToServer(event: String, fields: Map<String, String?>): Boolean {
        if (event.startsWith("group_call_push")) return true
        if (event == "notification_posted") {
            val kind = fields["kind"].orEmpty()
            if (kind == "call" || kind == "missed_call" || kind.startsWith("group_call")) {
                return true
            }
        }
        return event in DIAG_INFO_EVENTS ||
            event.startsWith("rustore_") ||
            event.startsWith("push_transport_switch")
    }

    companion object {
        /** Диагностические события push, которые дублируем на сервер. */
        private val DIAG_INFO_EVENTS = setOf(
            "push_registration_started",
            "push_registration_succeeded",
            "push_registration_failed",
            "push_transport_detected",
            "push_transport_selected",
            "push_provider_switched",
            "push_provider_auth_required",
            "push_received",
            "chat_push_received",
            "call_push_received",
            "call_push_cancelled",
            "push_chat_reply",
            "push_chat_mark_read",
            "push_chat_notification_cancelled",
            "push_dispatcher_register",
            "push_dispatcher_revoke",
            "push_self_check_step",
            "push_retry_worker_run",
            "push_retry_worker_succeeded",
            "google_push_token_deleted",
        )
    }
}
