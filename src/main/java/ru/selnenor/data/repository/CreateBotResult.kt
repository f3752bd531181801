/*
 * Bot creation outcome: the created bot, a premium requirement (HTTP 402), or another failure's
 * throwable.
 */
package ru.selnenor.data.repository

import ru.selnenor.chat.core.model.BotInfo

sealed class CreateBotResult {
    data class Success(val bot: BotInfo) : CreateBotResult()

    /** Bot creation needs premium (backend 402). */
    object PremiumRequired : CreateBotResult()

    data class Error(val throwable: Throwable) : CreateBotResult()
}
