/*
 * Builds a suspend callback that passes each JSON payload unchanged to
 * wallpaperRepository.onWsWallpaperChanged on the captured runtime.
 */
package ru.selnenor.di

import com.google.gson.JsonElement
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun wallpaperChangedCallback(runtime: ChatCoreRuntime): suspend (JsonElement) -> Unit =
    { data -> runtime.wallpaperRepository.onWsWallpaperChanged(data) }
