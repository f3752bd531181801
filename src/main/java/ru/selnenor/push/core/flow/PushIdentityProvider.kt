/*
 * Suspending accessors for device id, owner user id and access-token validity.
 */
package ru.selnenor.push.core.flow

interface PushIdentityProvider {
    suspend fun deviceId(): String
    suspend fun ownerUserId(): String
    suspend fun hasValidAccessToken(): Boolean
}
