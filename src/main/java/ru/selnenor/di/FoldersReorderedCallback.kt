/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * chatFolderRepository.onWsFoldersReordered on the captured runtime.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun foldersReorderedCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.chatFolderRepository.onWsFoldersReordered(data) }
