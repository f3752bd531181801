/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * scheduledMessageRepository.onWsCancelled on the captured runtime.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun scheduledMessageCancelledCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.scheduledMessageRepository.onWsCancelled(data) }
