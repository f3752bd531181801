/*
 * Deletes the nine generic push registration entries, keyed by the unprefixed PUSH_ constants,
 * from a preferences edit; clearTokens calls it along with the Google and RuStore variants.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPushConfig() {
    remove(TokenManager.PUSH_SUBSCRIPTION_ID_KEY)
    remove(TokenManager.PUSH_PLATFORM_KEY)
    remove(TokenManager.PUSH_APP_VARIANT_KEY)
    remove(TokenManager.PUSH_TRANSPORT_KEY)
    remove(TokenManager.PUSH_ENDPOINT_KEY)
    remove(TokenManager.PUSH_META_JSON_KEY)
    remove(TokenManager.PUSH_STATUS_KEY)
    remove(TokenManager.PUSH_LAST_SEEN_AT_KEY)
    remove(TokenManager.PUSH_OWNER_USER_ID_KEY)
}
