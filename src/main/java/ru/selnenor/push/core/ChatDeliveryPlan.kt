/*
 * Sealed outcome of a chat push: either every field needed to show it, or the reason it was
 * dropped.
 */
package ru.selnenor.push.core

sealed interface ChatDeliveryPlan {
    data class Deliver(
        val roomId: String?,
        val roomName: String?,
        val messageId: String?,
        val title: String,
        val message: String,
        val priority: Int,
        val silent: Boolean,
        val senderName: String? = null,
        val isGroup: Boolean = false
    ) : ChatDeliveryPlan

    /**
     * Reason is free text.
     */
    data class Ignore(val reason: String) : ChatDeliveryPlan
}
