/*
 * Writes a push bootstrap response into the general push keys of the MutablePreferences the caller
 * is editing. It also stores the caller-supplied owner user id next to it.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

import ru.selnenor.push.core.model.PushBootstrapResponse

internal suspend fun MutablePreferences.savePushConfig(response: PushBootstrapResponse, ownerUserId: String) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, response.device_id)
    set(TokenManager.PUSH_SUBSCRIPTION_ID_KEY, response.subscription_id)
    set(TokenManager.PUSH_PLATFORM_KEY, response.platform)
    set(TokenManager.PUSH_APP_VARIANT_KEY, response.app_variant)
    set(TokenManager.PUSH_TRANSPORT_KEY, response.transport)
    // A null endpoint removes the key rather than leaving it, so an endpoint from an earlier save
    // cannot outlive this one.
    val endpoint = response.endpoint
    if (endpoint != null) {
        set(TokenManager.PUSH_ENDPOINT_KEY, endpoint)
    } else {
        remove(TokenManager.PUSH_ENDPOINT_KEY)
    }
    // Meta is saved as its toString text, and null removes the key as with the endpoint.
    val meta = response.meta
    if (meta != null) {
        set(TokenManager.PUSH_META_JSON_KEY, meta.toString())
    } else {
        remove(TokenManager.PUSH_META_JSON_KEY)
    }
    set(TokenManager.PUSH_STATUS_KEY, response.status)
    set(TokenManager.PUSH_LAST_SEEN_AT_KEY, response.last_seen_at)
    set(TokenManager.PUSH_OWNER_USER_ID_KEY, ownerUserId)
}
