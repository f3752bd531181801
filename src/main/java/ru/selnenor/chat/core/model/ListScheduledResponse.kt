/*
 * Wraps scheduled messages in items, which defaults to empty when built in Kotlin.
 */
package ru.selnenor.chat.core.model

data class ListScheduledResponse(
    val items: List<ScheduledMessageDto> = emptyList(),
)
