/*
 * Holds a system push's parsed type, its raw type string, and optional child, request, initiator
 * and target identifiers and names.
 */
package ru.selnenor.push.core

/**
 * Only type is required; every other field defaults to null.
 */
data class SystemPushPayload(
    val type: PushSystemType,
    val rawType: String? = null,
    val childId: String? = null,
    val childName: String? = null,
    val requestId: String? = null,
    val initiatorId: String? = null,
    val initiatorName: String? = null,
    val initiatorUsername: String? = null,
    val targetDisplayName: String? = null,
    val targetUsername: String? = null,
    val targetDeviceId: String? = null,
    val targetUserId: String? = null,
)
