/*
 * Sealed outcome of a group-call push: Deliver requires every call and room field to be non-null,
 * while Ignore keeps a reason.
 */
package ru.selnenor.push.core

sealed interface GroupCallDeliveryPlan {
    data class Deliver(
        val callId: String,
        val roomId: String,
        val roomTitle: String,
        val callType: String,
        val startedById: String,
        val startedByName: String
    ) : GroupCallDeliveryPlan

    data class Ignore(val reason: String) : GroupCallDeliveryPlan
}
