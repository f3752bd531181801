/*
 * Suspending backend calls for a push subscription; register and refresh send the full payload
 * with the owner user id, while revoke needs only device id, app variant and transport.
 */
package ru.selnenor.push.core.flow

import ru.selnenor.push.core.PushRegistrationPayload

interface PushBackendClient {
    suspend fun register(payload: PushRegistrationPayload, ownerUserId: String): PushBackendCallResult
    suspend fun refresh(payload: PushRegistrationPayload, ownerUserId: String): PushBackendCallResult
    suspend fun revoke(deviceId: String, appVariant: String, transport: String): PushBackendCallResult
}
