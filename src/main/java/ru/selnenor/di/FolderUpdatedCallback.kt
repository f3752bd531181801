/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * chatFolderRepository.onWsFolderUpdated.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun folderUpdatedCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.chatFolderRepository.onWsFolderUpdated(data) }
