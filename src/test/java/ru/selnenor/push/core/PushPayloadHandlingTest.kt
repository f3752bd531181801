/*
 * Feeds hand-written JSON payloads to PushPayloadParser and checks the PushEnvelope sections it
 * fills and the defaults it applies. Chat, call, group-call and contact-request sections then go
 * to PushNotificationOrchestrator's plan functions, along with the current user and, for chat, the
 * open room. The tests check whether a push is ignored, and with which reason string, or
 * delivered, and with which fields. Plans are compared as whole values, so every field of a
 * Deliver result is pinned.
 */
package ru.selnenor.push.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Push payloads as the relay, FCM and RuStore deliver them: parsing into a
 * [PushEnvelope] and the delivery plans built from it.
 */
@RunWith(RobolectricTestRunner::class)
class PushPayloadHandlingTest {

    @Test
    fun mediaReuploadSectionReachesTheEnvelope() {
        val envelope = PushPayloadParser.parse(
            """{"title":"t","message":"m","extras":{"selnenor_media_reupload":{"message_id":"msg-42"}}}""",
        )
        // The message_id inside the media reupload section is carried over as is.
        assertEquals(MediaReuploadPushPayload("msg-42"), envelope.mediaReupload)

        val blank = PushPayloadParser.parse("""{"extras":{"selnenor_media_reupload":{"message_id":"  "}}}""")
        // A message_id of only spaces counts as absent, so no section is made.
        assertNull(blank.mediaReupload)
    }

    @Test
    fun sessionRevokedKeepsRawTypeAndTargets() {
        val envelope = PushPayloadParser.parse(
            """{"extras":{"selnenor":{"type":"session_revoked","device_id":"dev-1","user_id":"u-9"}}}""",
        )
        val system = envelope.system!!
        // The type maps to UNKNOWN but keeps its raw string, and the device and user targets are
        // still read.
        assertEquals(PushSystemType.UNKNOWN, system.type)
        assertEquals("session_revoked", system.rawType)
        assertEquals("dev-1", system.targetDeviceId)
        assertEquals("u-9", system.targetUserId)
        // Defaults of an envelope without title, message or priority.
        assertEquals("Уведомление", envelope.title)
        assertEquals(5, envelope.priority)
    }

    @Test
    fun callAndGroupCallCarrySendTimes() {
        val envelope = PushPayloadParser.parse(
            """{"extras":{
                "selnenor_call":{"call_id":"c1","caller_id":"u1","caller_name":" ","sent_at":1700000000123},
                "selnenor_group_call":{"call_id":"g1","room_id":"r1","sent_at":1700000000456},
                "selnenor_probe":{"probe_id":"p1","sent_at":99}
            }}""",
        )
        val call = envelope.call!!
        // Numeric sent_at values survive as milliseconds in a Long without truncation.
        assertEquals(1_700_000_000_123L, call.sentAtMs)
        // A caller name of a single space is replaced by the default, and a missing call_type
        // becomes audio.
        assertEquals("Звонок", call.callerName)
        assertEquals("audio", call.callType)
        assertEquals(1_700_000_000_456L, envelope.groupCall!!.sentAtMs)
        // The probe section's sent_at is kept as sent, even a small value like 99.
        assertEquals(ProbePushPayload("p1", 99L), envelope.probe)
    }

    @Test
    fun groupCallWithoutRoomIsDropped() {
        val envelope = PushPayloadParser.parse("""{"extras":{"selnenor_group_call":{"call_id":"g1"}}}""")
        // Without room_id the whole group-call section is dropped, whether the key is missing or
        // an explicit JSON null.
        assertNull(envelope.groupCall)
        assertNull(PushPayloadParser.parse("""{"extras":{"selnenor_group_call":{"call_id":"g1","room_id":null}}}""").groupCall)
    }

    @Test
    fun chatPlanIgnoresOwnAndActiveRoomMessages() {
        val envelope = PushPayloadParser.parse(
            """{"title":"Anna","message":"hi","priority":8,"extras":{"selnenor_chat":
                {"sender_id":"u1","message_id":"m1","room_id":"r1","room_name":"Family","silent":true,"is_group":true}}}""",
        )
        val chat = envelope.chat!!

        // The sender id equals the current user, so the push is ignored regardless of the open
        // room.
        val own = PushNotificationOrchestrator.planChatDelivery(envelope, chat, currentUserId = "u1", activeRoomId = null)
        assertEquals(ChatDeliveryPlan.Ignore("self_sender"), own)

        // A different user, but the room the push names is the one open.
        val open = PushNotificationOrchestrator.planChatDelivery(envelope, chat, currentUserId = "me", activeRoomId = "r1")
        assertEquals(ChatDeliveryPlan.Ignore("active_room"), open)

        val shown = PushNotificationOrchestrator.planChatDelivery(envelope, chat, currentUserId = "me", activeRoomId = "r2")
        // Title, message and priority come from the envelope's top level, and silent and isGroup
        // from the chat section; the payload has no sender name, so senderName is null.
        assertEquals(
            ChatDeliveryPlan.Deliver(
                roomId = "r1",
                roomName = "Family",
                messageId = "m1",
                title = "Anna",
                message = "hi",
                priority = 8,
                silent = true,
                senderName = null,
                isGroup = true,
            ),
            shown,
        )
    }

    @Test
    fun roomlessChatIsShownWhenNoRoomIsOpen() {
        val envelope = PushPayloadParser.parse("""{"message":"x","extras":{"selnenor_chat":{"sender_id":"u1"}}}""")
        // With no room in the payload and neither a user nor an open room known, nothing rules the
        // push out.
        val plan = PushNotificationOrchestrator.planChatDelivery(envelope, envelope.chat!!, currentUserId = null, activeRoomId = null)
        assertTrue(plan is ChatDeliveryPlan.Deliver)
    }

    @Test
    fun callPlanChecksCallerAndCallee() {
        // Parses the JSON and plans its call section against the given current user.
        fun plan(json: String, me: String?) =
            PushNotificationOrchestrator.planCallDelivery(PushPayloadParser.parse(json).call!!, me)

        // A call placed by the current user is ignored.
        assertEquals(
            CallDeliveryPlan.Ignore("self_caller"),
            plan("""{"extras":{"selnenor_call":{"call_id":"c","caller_id":"me","callee_id":"x"}}}""", "me"),
        )
        // A callee other than the current user is ignored.
        assertEquals(
            CallDeliveryPlan.Ignore("unexpected_callee"),
            plan("""{"extras":{"selnenor_call":{"call_id":"c","caller_id":"a","callee_id":"b"}}}""", "me"),
        )
        // Without callee_id the call is still delivered, with an empty calleeId and
        // validationSoftened set; pending and the room pass through, and the caller name and type
        // get their defaults.
        val softened = plan("""{"extras":{"selnenor_call":{"call_id":"c","caller_id":"a","room_id":"r","pending":true}}}""", "me")
        assertEquals(
            CallDeliveryPlan.Deliver(
                callId = "c",
                callerId = "a",
                callerName = "Звонок",
                callType = "audio",
                roomId = "r",
                calleeId = "",
                validationSoftened = true,
                pending = true,
            ),
            softened,
        )
        val exact = plan("""{"extras":{"selnenor_call":{"call_id":"c","caller_id":"a","callee_id":"me"}}}""", "me")
        // A callee equal to the current user passes strict validation, so nothing is softened.
        assertEquals(false, (exact as CallDeliveryPlan.Deliver).validationSoftened)
    }

    @Test
    fun groupCallPlanFillsBlanksAndSkipsOwnCall() {
        val json = """{"extras":{"selnenor_group_call":{"call_id":"g","room_id":"r","started_by":"u1"}}}"""
        val groupCall = PushPayloadParser.parse(json).groupCall!!
        // The current user started this group call, so it is ignored.
        assertEquals(GroupCallDeliveryPlan.Ignore("self_starter"), PushNotificationOrchestrator.planGroupCallDelivery(groupCall, "u1"))
        val plan = PushNotificationOrchestrator.planGroupCallDelivery(groupCall, "u2") as GroupCallDeliveryPlan.Deliver
        // A missing room title and starter name get default texts.
        assertEquals("Группа", plan.roomTitle)
        assertEquals("Участник", plan.startedByName)
        // Names the server sends as JSON null are filled in too, not shown as "null".
        val nulls = PushPayloadParser.parse(
            """{"extras":{"selnenor_group_call":{"call_id":"g","room_id":"r","room_title":null,"started_by_name":null}}}""",
        ).groupCall!!
        val filled = PushNotificationOrchestrator.planGroupCallDelivery(nulls, "u2") as GroupCallDeliveryPlan.Deliver
        assertEquals("Группа" to "Участник", filled.roomTitle to filled.startedByName)
    }

    @Test
    fun contactRequestTextIsComposedWhenTheServerSendsNone() {
        val envelope = PushPayloadParser.parse(
            """{"title":"","message":"","extras":{"selnenor":{"type":"contact_request_created",
                "request_id":"q1","initiator_id":"u5","initiator_name":"Boris","initiator_username":"boris"}}}""",
        )
        // Both title and message are empty strings, so the plan composes its own texts from the
        // initiator fields.
        val spec = PushNotificationOrchestrator.planContactRequestNotification(envelope, envelope.system!!)
        assertEquals(PushSystemType.CONTACT_REQUEST_CREATED, envelope.system!!.type)
        assertEquals("q1", spec.requestId)
        assertEquals("Новая заявка в контакты", spec.title)
        // The initiator's name is followed by the username, prefixed with @, in parentheses.
        assertEquals("Boris (@boris) хочет добавить вас в контакты", spec.message)

        val withoutUsername = PushPayloadParser.parse(
            """{"extras":{"selnenor":{"type":"contact_request_created","initiator_name":"Boris","initiator_username":null}}}""",
        )
        val plain = PushNotificationOrchestrator.planContactRequestNotification(withoutUsername, withoutUsername.system!!)
        // A null username drops the parenthesized part and leaves just the name.
        assertEquals("Boris хочет добавить вас в контакты", plain.message)
    }
}
