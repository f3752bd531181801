package ru.selnenor.data.media

import android.net.Uri

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Routes between [StreamingMediaDataSource] (`selnenor-media://` URIs) and the
 * regular cache-backed [DataSource] (HTTP / file URIs). The active delegate is
 * chosen at [open] time and held until the next [open].
 */
internal class SelnenorRoutingDataSource(
    private val streaming: DataSource,
    private val http: DataSource,
) : DataSource {

    /**
     * Calls made before the first open() go to the cache-backed source.
     */
    private var active: DataSource = http

    override fun open(dataSpec: DataSpec): Long {
        val scheme = dataSpec.uri.scheme
        // The scheme comparison is exact, so only "selnenor-media" goes to streaming.
        active = if (scheme == StreamingMediaDataSource.SCHEME) streaming else http
        return active.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        active.read(buffer, offset, length)

    override fun getUri(): Uri? = active.uri

    override fun close() {
        // Only the delegate chosen in open() is closed, because the other one was never opened.
        active.close()
    }

    override fun addTransferListener(transferListener: TransferListener) {
        // Both delegates get the listener.
        streaming.addTransferListener(transferListener)
        // Both delegates get the listener, so transfers are reported whichever one open() picks.
        http.addTransferListener(transferListener)
    }

    override fun getResponseHeaders(): Map<String, List<String>> = active.responseHeaders
}
