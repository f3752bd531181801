/*
 * Puts three objects built by ChatCoreRuntime into the singleton Hilt graph. Each provider only
 * reads a runtime property, and @Singleton keeps that first result for the whole component
 * lifetime, so every injection site shares it.
 */
package ru.selnenor.data.media

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.runtime.ChatCoreRuntime

/**
 * Exposes the media archiver, receipt sender and download manager owned by
 * `ChatCoreRuntime` to the Hilt graph as singletons.
 */
@Module
@InstallIn(SingletonComponent::class)
internal object MediaDownloadModule {
    @Provides
    @Singleton
    fun providePublicMediaArchiver(runtime: ChatCoreRuntime): MediaArchiver = runtime.mediaArchiver

    @Provides
    @Singleton
    fun provideMediaReceiptSender(runtime: ChatCoreRuntime): MediaReceiptSender = runtime.mediaReceiptSender

    /**
     * This instance backs StreamingMediaDataSource, which looks up in-flight downloads by message
     * id.
     */
    @Provides
    @Singleton
    fun provideMediaDownloadManager(runtime: ChatCoreRuntime): MediaDownloadManager = runtime.mediaDownloadManager
}
