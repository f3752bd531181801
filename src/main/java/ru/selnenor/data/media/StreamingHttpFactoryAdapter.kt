package ru.selnenor.data.media

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource

/**
 * [HttpDataSource.Factory] wrapper around a regular [DataSource.Factory].
 * It is not used in the current setup; [createDataSource] is unsupported and
 * callers should use the wrapped [DataSource.Factory] directly.
 */
private class StreamingHttpFactoryAdapter(
    private val inner: DataSource.Factory,
) : HttpDataSource.Factory {
    /**
     * Every call throws, so this factory can never produce a data source.
     */
    override fun createDataSource() =
        throw UnsupportedOperationException("Use the regular DataSource.Factory")
    /**
     * The props are dropped and the same instance is returned.
     */
    override fun setDefaultRequestProperties(props: Map<String, String>) = this
}
