/*
 * Supplies the chat media viewer with the download manager, the cached video MediaSource.Factory
 * and streaming URIs, each looked up through the application context on every access.
 */
package ru.selnenor.data.media

import android.content.Context

import androidx.media3.exoplayer.source.MediaSource

import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.ui.viewer.ChatMediaViewerHost

/**
 * Selnenor [ChatMediaViewerHost] — forwards the DownloadManager, cached video
 * [MediaSource.Factory], and streaming uri to the shared helpers.
 */
class ParentChatMediaViewerHost(context: Context) : ChatMediaViewerHost {
    /**
     * Application context, so the host never keeps an Activity alive.
     */
    private val appContext = context.applicationContext

    override val downloadManager: MediaDownloadManager get() = appContext.mediaDownloadManager()

    override fun videoMediaSourceFactory(): MediaSource.Factory =
        appContext.videoMediaSourceFactory()

    override fun streamingUri(messageId: String): String =
        StreamingMediaDataSource.uriForMessage(messageId).toString()
}
