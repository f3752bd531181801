/*
 * Decision for a call push: either deliver it with every identifier as a non-null string, or
 * ignore it with a reason.
 */
package ru.selnenor.push.core

sealed interface CallDeliveryPlan {
    data class Deliver(
        val callId: String,
        val callerId: String,
        val callerName: String,
        val callType: String,
        val roomId: String,
        val calleeId: String,
        val validationSoftened: Boolean,
        val pending: Boolean = false,
    ) : CallDeliveryPlan

    data class Ignore(val reason: String) : CallDeliveryPlan
}
