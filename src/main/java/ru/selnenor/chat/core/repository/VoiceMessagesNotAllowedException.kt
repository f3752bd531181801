/*
 * The failure sendAttachment returns when its upload error is voice-restricted.
 */
package ru.selnenor.chat.core.repository

class VoiceMessagesNotAllowedException : Exception("Recipient does not accept voice messages")
