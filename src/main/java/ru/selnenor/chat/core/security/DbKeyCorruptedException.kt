package ru.selnenor.chat.core.security

/**
 * Thrown when a previously-persisted wrapped passphrase exists but cannot be
 * unwrapped with the current wrapping key.
 */
internal class DbKeyCorruptedException(message: String, cause: Throwable) : RuntimeException(message, cause)
