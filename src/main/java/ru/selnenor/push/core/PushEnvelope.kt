/*
 * Push title, message and priority, with one nullable slot per payload kind, each defaulting to
 * null.
 */
package ru.selnenor.push.core

data class PushEnvelope(
    val title: String,
    val message: String,
    val priority: Int,
    val system: SystemPushPayload? = null,
    val chat: ChatPushPayload? = null,
    val call: CallPushPayload? = null,
    val groupCall: GroupCallPushPayload? = null,
    val probe: ProbePushPayload? = null,
    val mediaReupload: MediaReuploadPushPayload? = null,
)
