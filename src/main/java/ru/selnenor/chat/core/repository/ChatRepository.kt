package ru.selnenor.chat.core.repository

// Read state of a message that has been read.
private const val MessageEntity_READ_STATE_READ = 1
