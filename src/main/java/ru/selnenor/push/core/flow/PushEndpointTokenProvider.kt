/*
 * Suspends to fetch a push endpoint token, which may be null.
 */
package ru.selnenor.push.core.flow

interface PushEndpointTokenProvider {
    suspend fun fetch(): String?
}
