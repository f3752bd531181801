/*
 * Wraps a list of BotInfo entries under the single bots field.
 */
package ru.selnenor.chat.core.model

data class ListBotsResponse(val bots: List<BotInfo>)
