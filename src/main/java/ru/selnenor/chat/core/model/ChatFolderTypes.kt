package ru.selnenor.chat.core.model

/** Строковые ключи типов чатов для фильтров папок (`include_types`). */
object ChatFolderTypes {
    const val PRIVATE = "private"
    const val GROUP = "group"
    const val BOT = "bot"
    const val UNREAD = "unread"
    const val MUTED = "muted"

    /**
     * ALL keeps declaration order; a new key must be added here too.
     */
    val ALL: List<String> = listOf(PRIVATE, GROUP, BOT, UNREAD, MUTED)
}
