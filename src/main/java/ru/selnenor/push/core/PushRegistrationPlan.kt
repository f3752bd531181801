/*
 * Pairs a registration payload with flags for refreshing it and for reusing a cached registration.
 */
package ru.selnenor.push.core

data class PushRegistrationPlan(
    val payload: PushRegistrationPayload,
    val shouldRefresh: Boolean,
    val canReuseCached: Boolean,
)
