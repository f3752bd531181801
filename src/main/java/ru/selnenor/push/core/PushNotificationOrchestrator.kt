/*
 * Turns parsed push payloads into delivery decisions and display specs. Each plan method returns
 * either an Ignore with a short reason code or a Deliver plan or spec, with fallbacks filled in
 * for missing fields. The call plans check the current user id, and the chat plan also checks the
 * active room id. The methods keep no state and can be called in any order. The two contact specs
 * replace a blank title or message with default Russian text.
 */
package ru.selnenor.push.core

object PushNotificationOrchestrator {
    fun planContactRequestNotification(
        envelope: PushEnvelope,
        system: SystemPushPayload
    ): ContactRequestNotificationSpec {
        // The fallback name is used both in the spec and in the built message, so the built text
        // never contains "null".
        val initiatorName = system.initiatorName ?: "Пользователь"
        val initiatorUsername = system.initiatorUsername
        // The server text wins unless it is blank. Only then is a text built, with the username in
        // parentheses when present: name "Anna" with username "anna" gives "Anna (@anna) хочет
        // добавить вас в контакты".
        val message = envelope.message.ifBlank {
            if (initiatorUsername != null) {
                "$initiatorName (@$initiatorUsername) хочет добавить вас в контакты"
            } else {
                "$initiatorName хочет добавить вас в контакты"
            }
        }
        // requestId passes through and may be null, while a missing initiatorId becomes "unknown".
        return ContactRequestNotificationSpec(
            requestId = system.requestId,
            initiatorId = system.initiatorId ?: "unknown",
            initiatorName = initiatorName,
            initiatorUsername = initiatorUsername,
            title = envelope.title.ifBlank { "Новая заявка в контакты" },
            message = message,
            priority = envelope.priority
        )
    }

    fun planGuardianApprovalNotification(
        envelope: PushEnvelope,
        system: SystemPushPayload
    ): GuardianApprovalNotificationSpec {
        val childName = system.childName ?: "Ребёнок"
        val targetDisplayName = system.targetDisplayName ?: "пользователя"
        // targetLabel only feeds the fallback message: username "bob" gives "Name (@bob)", and a
        // missing username gives the display name alone.
        val targetLabel = system.targetUsername?.let { "$targetDisplayName (@$it)" } ?: targetDisplayName

        return GuardianApprovalNotificationSpec(
            requestId = system.requestId,
            childId = system.childId ?: "unknown",
            childName = childName,
            targetDisplayName = targetDisplayName,
            targetUsername = system.targetUsername,
            title = envelope.title.ifBlank { "Запрос на новый контакт" },
            message = envelope.message.ifBlank { "$childName хочет добавить $targetLabel" },
            priority = envelope.priority
        )
    }

    fun planCallDelivery(
        call: CallPushPayload,
        currentUserId: String?
    ): CallDeliveryPlan {
        // Missing ids become empty strings, so the checks below compare plain strings without null
        // handling.
        val callerId = call.callerId.orEmpty()
        val calleeId = call.calleeId.orEmpty()
        // Drops an echo of the user's own outgoing call; this check is skipped when the current
        // user is unknown.
        if (currentUserId != null && callerId == currentUserId) {
            return CallDeliveryPlan.Ignore(reason = "self_caller")
        }
        // The callee check runs only when both the callee and the current user are known.
        // Otherwise the call is delivered and validationSoftened is set.
        if (calleeId.isNotEmpty() && currentUserId != null && calleeId != currentUserId) {
            return CallDeliveryPlan.Ignore(reason = "unexpected_callee")
        }
        // roomId is passed as "" when absent, and callId is already "" when the parser found none.
        return CallDeliveryPlan.Deliver(
            callId = call.callId,
            callerId = callerId,
            callerName = call.callerName,
            callType = call.callType,
            roomId = call.roomId.orEmpty(),
            calleeId = calleeId,
            validationSoftened = calleeId.isEmpty() || currentUserId == null,
            pending = call.pending
        )
    }

    fun planGroupCallDelivery(
        groupCall: GroupCallPushPayload,
        currentUserId: String?
    ): GroupCallDeliveryPlan {
        val startedById = groupCall.startedById.orEmpty()
        // A missing started_by never suppresses the call, even though the id is compared only
        // after orEmpty.
        if (currentUserId != null && startedById.isNotEmpty() && startedById == currentUserId) {
            return GroupCallDeliveryPlan.Ignore(reason = "self_starter")
        }
        // A blank room title or starter name is shown as "Группа" or "Участник".
        return GroupCallDeliveryPlan.Deliver(
            callId = groupCall.callId,
            roomId = groupCall.roomId,
            roomTitle = groupCall.roomTitle.ifBlank { "Группа" },
            callType = groupCall.callType,
            startedById = startedById,
            startedByName = groupCall.startedByName.ifBlank { "Участник" }
        )
    }

    fun planChatDelivery(
        envelope: PushEnvelope,
        chat: ChatPushPayload,
        currentUserId: String?,
        activeRoomId: String?
    ): ChatDeliveryPlan {
        val senderId = chat.senderId.orEmpty()
        // A null currentUserId never equals a non-empty senderId, so an unknown user always gets
        // the message.
        if (senderId.isNotEmpty() && senderId == currentUserId) {
            return ChatDeliveryPlan.Ignore(reason = "self_sender")
        }
        // Suppressed only while the user is in that same room; a null roomId never matches, even
        // when activeRoomId is also null.
        if (chat.roomId != null && chat.roomId == activeRoomId) {
            return ChatDeliveryPlan.Ignore(reason = "active_room")
        }
        // Title and message pass through as they are, with no default text for blank values,
        // unlike the contact specs.
        return ChatDeliveryPlan.Deliver(
            roomId = chat.roomId,
            roomName = chat.roomName,
            messageId = chat.messageId,
            title = envelope.title,
            message = envelope.message,
            priority = envelope.priority,
            silent = chat.silent,
            senderName = chat.senderName,
            isGroup = chat.isGroup
        )
    }
}
