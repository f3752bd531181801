/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * runtime.emojiStatusRepository.onWsEvent.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun emojiStatusChangedCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.emojiStatusRepository.onWsEvent(data) }
