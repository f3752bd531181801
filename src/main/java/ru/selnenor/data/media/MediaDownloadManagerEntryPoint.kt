/*
 * Hilt entry point for code that can't be injected, so it can reach the singleton download
 * manager.
 */
package ru.selnenor.data.media

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import ru.selnenor.chat.core.media.MediaDownloadManager

/**
 * Hilt entry point for the singleton [MediaDownloadManager].
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface MediaDownloadManagerEntryPoint {
    /**
     * Resolves to the runtime-owned instance that MediaDownloadModule provides.
     */
    fun mediaDownloadManager(): MediaDownloadManager
}
