package ru.selnenor.data.media

import androidx.media3.exoplayer.source.MediaSource

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point for the cached video [MediaSource.Factory].
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface VideoMediaSourceEntryPoint {
    /**
     * Context.videoMediaSourceFactory() reads this to get the singleton from VideoCacheModule.
     */
    fun mediaSourceFactory(): MediaSource.Factory
}
