package ru.selnenor.data.media

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource

import ru.selnenor.chat.core.auth.TokenProvider

/**
 * [HttpDataSource.Factory] that injects the current access token
 * as `Authorization: Bearer <token>` on EVERY request.
 *
 * The token is resolved at the moment each `createDataSource()` is
 * called, so a rotated token is picked up by the next data source.
 */
internal class AuthAwareHttpDataSourceFactory(
    private val tokenProvider: TokenProvider,
) : HttpDataSource.Factory {

    override fun createDataSource(): HttpDataSource {
        val token = tokenProvider.accessToken
        // A new DefaultHttpDataSource.Factory is built on each call, so headers and the token from
        // an earlier call never carry over to the next data source.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VsemyeAndroid/Media3")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
        // Snapshot default props + add Authorization at call time.
        val props = defaultProps.toMutableMap()
        // With a null or blank token no Authorization header is sent, but the caller's headers are
        // still applied.
        if (!token.isNullOrBlank()) {
            // This replaces any Authorization value the caller put into defaultProps.
            props["Authorization"] = "Bearer $token"
        }
        if (props.isNotEmpty()) httpFactory.setDefaultRequestProperties(props)
        return httpFactory.createDataSource()
    }

    // Extra request headers set by the caller; replaced on every call.
    private val defaultProps: MutableMap<String, String> = mutableMapOf()
    /**
     * The new headers apply only to data sources created after this call, because headers are
     * copied in createDataSource.
     */
    override fun setDefaultRequestProperties(props: Map<String, String>): HttpDataSource.Factory {
        defaultProps.clear()
        defaultProps.putAll(props)
        return this
    }
}
