package ru.selnenor.chat.core.viewmodel

/**
 * Данные входящего звонка.
 */
data class IncomingCallData(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callType: String,
    val roomId: String,
)
