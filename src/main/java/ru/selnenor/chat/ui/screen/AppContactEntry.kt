package ru.selnenor.chat.ui.screen

/** Контакт приложения; username и roomId могут отсутствовать. */
data class AppContactEntry(
    val userId: String,
    val name: String,
    val username: String?,
    val roomId: String?
)
