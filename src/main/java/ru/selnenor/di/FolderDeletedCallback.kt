/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * chatFolderRepository.onWsFolderDeleted.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun folderDeletedCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.chatFolderRepository.onWsFolderDeleted(data) }
