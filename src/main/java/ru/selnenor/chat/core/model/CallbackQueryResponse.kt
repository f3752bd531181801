package ru.selnenor.chat.core.model

/** Ответ на callback query. */
data class CallbackQueryResponse(
    val ok: Boolean
)
