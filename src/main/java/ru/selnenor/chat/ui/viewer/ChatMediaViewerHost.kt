package ru.selnenor.chat.ui.viewer

import androidx.media3.exoplayer.source.MediaSource
import ru.selnenor.chat.core.media.MediaDownloadManager

interface ChatMediaViewerHost {
    /**
     * Every member defaults to null, so a host overrides only what it supports.
     */
    fun streamingUri(messageId: String): String? = null
    fun videoMediaSourceFactory(): MediaSource.Factory? = null
    val downloadManager: MediaDownloadManager?
        get() = null

    // Host that provides no downloads, streaming or video source factory.
    object None : ChatMediaViewerHost
}
